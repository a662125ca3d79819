// Points the app's server settings at a running StubServer (used by the launcher and the tests).
package stubserver;

import com.iflytek.aisched.MainApplication;
import com.iflytek.collector.common.config.Config;
import com.iflytek.idata.config.CollectorConfig;

import cn.velnelix.sightp.garretix30.Activity.LoaderPreloadIDActivity;
import unnamed.ApiService;
import unnamed.PrefsHelper;

public class Settings {
    /** The settings that the application's start already reads: set them before it is created. */
    public static void pointSdkAt(StubServer server) {
        ApiService.setBaseUrl(server.baseUrl() + "/");
        Config.logUrl = server.log.logUrl();
        CollectorConfig.logConfigUrl = server.log.configUrl();
    }

    public static void pointAt(StubServer server) {
        pointSdkAt(server);
        PrefsHelper prefs = new PrefsHelper(MainApplication.getAppContext());
        prefs.put(LoaderPreloadIDActivity.KEY_SERVER_ADDRESS, server.oc.address());
        prefs.put(LoaderPreloadIDActivity.KEY_OC_KEY, server.oc.key);
        prefs.put(LoaderPreloadIDActivity.KEY_OC_SECRET, server.oc.secret);
        prefs.put(LoaderPreloadIDActivity.KEY_START_SCHEMA_ID, server.oc.startSchemaId);
    }
}
