/*
 * Reads the app's version, package name and three manifest metadata values once and keeps them in
 * a shared instance reached through getInstance. getChannelId can later fill an empty channel id
 * from ChannelHelper.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInfo {

    public static String TAG = "zg";

    private String versionName;
    private String versionCode;
    private String emptyValue = "";
    public  String productName;
    public  String channelId;
    public  String channelName;
    public static  String packageName;

    private static AppInfo instance;

    /**
     * Creates the instance on the first call only, so the context passed to any later call is
     * ignored.
     */
    public static AppInfo getInstance(Context ctx){
        if (instance == null) {
            instance = new AppInfo(ctx);
        }
        return instance;
    }


    public AppInfo(Context ctx) {
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode + "";
            // packageName is static, so each construction overwrites the value that getPackageName
            // returns, and the fallback branch below leaves it untouched.
            packageName = info.packageName;

            ApplicationInfo appInfo = manager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            productName = appInfo.metaData.getString("PRODUCT_NAME");
            channelName = appInfo.metaData.getString("CHANNEL_NAME");
            channelId = appInfo.metaData.get("CHANNEL_ID").toString();
        } catch (Exception e) {
            versionName = "1.0";
            versionCode = "0";

            productName = "UNKNOWN";
            channelId = "UNKNOWN";
            channelName = "UNKNOWN";
        }
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * 获得版本号
     */
    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;

    }
    public String getChannelId(Context ctx){
        // Only a null or empty id triggers the ChannelHelper lookup, and whatever it returns is
        // kept for later calls.
        if(TextUtils.isEmpty(channelId)){
            channelId = ChannelHelper.readChannelId(ctx);
        }
        return channelId;
    }

}
