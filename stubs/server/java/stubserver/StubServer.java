// Stand-in for the app's servers (API, update, log collector, OC cloud), which can't be had here:
// one JDK HttpServer on a free loopback port; each area's handler registers its own paths.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class StubServer {
    private final HttpServer server;
    public final ApiStub api;
    public final UpdateStub update;
    public final LogStub log;
    public final OcStub oc;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        api = new ApiStub(this);
        update = new UpdateStub(this);
        log = new LogStub(this);
        oc = new OcStub(this);
    }

    /** The folder of the data files, stubs/server/data/<area>. */
    public static Path data(String area) {
        String base = System.getProperty("stub.data", "stubs/server/data");
        return Paths.get(base, area);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public HttpServer http() {
        return server;
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
