#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, runs Debian's aapt over src/main/res and
# every AAR's res/ (making R and the resource apk that Robolectric reads), puts the AARs' classes
# on the class path and builds the native stand-ins in stubs/native with the machine's gcc.
# Usage: unpack-aars.sh <target dir> <java.home>
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/../.." && pwd)

unpack() { # unpack <scope> <classes dir>
    local scope=$1 classes=$2 aar dir
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        echo "$dir"
    done
}

main_dirs=$(unpack main "$target/classes")
unpack test "$target/test-classes" > /dev/null

res_args=(-S "$base/src/main/res")
packages=()
for dir in $main_dirs; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/app.apk" \
    "${assets[@]}" "${res_args[@]}" --extra-packages "$extra"

mkdir -p "$target/native"
for lib in "$base"/stubs/native/*/; do
    [ -d "$lib" ] || continue
    name=$(basename "$lib")
    gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$name.so" "$lib"/*.c
done
