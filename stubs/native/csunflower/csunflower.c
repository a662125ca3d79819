/* Stand-in for the native crash collector library (libcsunflower) that NaitveCrashCollect loads:
 * the real one installs native signal handlers and writes crash dumps; this one only gives the
 * JNI entry point a body, so init loads and returns as on a device. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_iflytek_idata_nativecrash_NaitveCrashCollect_nativeCrashCollectInit(
        JNIEnv *env, jclass clazz, jobject context, jobject callback, jstring appId,
        jstring channel, jint logLevel) {
}
