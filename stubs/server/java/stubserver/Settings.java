// Points the app's server settings at a running StubServer (used by the launcher and the tests).
package stubserver;

import com.iflytek.aisched.MainApplication;

import cn.velnelix.sightp.garretix30.Activity.LoaderPreloadIDActivity;
import unnamed.ApiService;
import unnamed.PrefsHelper;

public class Settings {
    public static void pointAt(StubServer server) {
        ApiService.setBaseUrl(server.baseUrl() + "/");
        PrefsHelper prefs = new PrefsHelper(MainApplication.getAppContext());
        prefs.put(LoaderPreloadIDActivity.KEY_SERVER_ADDRESS, server.oc.address());
        prefs.put(LoaderPreloadIDActivity.KEY_OC_KEY, server.oc.key);
        prefs.put(LoaderPreloadIDActivity.KEY_OC_SECRET, server.oc.secret);
        prefs.put(LoaderPreloadIDActivity.KEY_START_SCHEMA_ID, server.oc.startSchemaId);
    }
}
