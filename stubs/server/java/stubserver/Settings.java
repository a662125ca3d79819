// Points the app's server settings at a running StubServer (used by the launcher and the tests).
package stubserver;

import unnamed.ApiService;

public class Settings {
    public static void pointAt(StubServer server) {
        ApiService.setBaseUrl(server.baseUrl() + "/");
    }
}
