/*
 * Collects unrelated Android helpers: masking the middle of a string, opening a store page with a
 * web fallback, debouncing clicks, checking Wi-Fi and installed packages, copying text to the
 * clipboard and opening URLs.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.aisched.R;

public class SystemUtil {
    private static final String TAG = "zh";
    private static volatile Point[] cachedPoints = new Point[2];

    public static String maskMiddle(String mobile) {
        if (TextUtils.isEmpty(mobile)) return mobile;
        int len = mobile.length();
        // Longer strings keep their length. For 11 characters mid is 5, so abcdefghijk becomes
        // abc****hijk, and for 6 characters abcdef becomes a****f.
        if (len > 5) {
            int mid = len / 2;
            String head = mobile.substring(0, mid - 2);
            String tail = mobile.substring(mid + 2, len);
            return new StringBuilder(head).append("****").append(tail).toString();
        } else {
            // Strings of 1 to 5 characters keep only the first and last character around ***, so
            // abcd becomes a***d and a single a becomes a***a.
            char first = mobile.charAt(0);
            char last = mobile.charAt(len - 1);
            return new StringBuilder().append(first).append("***").append(last).toString();
        }
    }

    public static void openMarket(Context context, String packageName, String favAddress) {
        try {
            String uriString = "market://details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uriString));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // When no activity opens the market link, the fallback address is opened instead, and
            // openUrl drops any failure of its own without reporting it.
            openUrl(context, favAddress);
        }
    }

    static long lastClickTime;

    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        // Every call records its time, so rapid repeated calls keep returning true. The first call
        // compares against 0 and returns false.
        boolean result = time - lastClickTime <= 1000;
        lastClickTime = time;
        return result;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Only the active network is checked, and having no active network counts as not on Wi-Fi.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void copyToClipboard(Context ctx, String content) {
        ClipboardManager manager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            // Labels the clip with the app name resource.
            manager.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.app_name), content));
        }
    }

    public static void openUrl(Context context, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
        } catch (Exception ignored) {

        }
    }
}
