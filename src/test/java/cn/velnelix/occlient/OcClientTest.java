/*
 * Robolectric tests that run OCClient against a local StubServer, using a fresh temporary support
 * directory for each test and a callback that records success or failure. Requests finish
 * asynchronously, so call starts one and pumps the main looper until its callback fires. The tests
 * load the schema, preload, target image and asset online, then read them from the on-disk cache
 * after the server stops, and then fail once the cache is empty. They also cover the server's key,
 * signature and not-found errors, parsing of local bindings, the cache's freshness rules and
 * request signing.
 */
package cn.velnelix.occlient;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import cn.velnelix.occlient.net.AsyncCallbackImp;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OcClientTest {
    /**
     * A new folder for every test, deleted by JUnit once the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own running server.
     */
    private StubServer server;

    /** Collects the outcome of one request. */
    static class Outcome<T> extends AsyncCallbackImp<T> {
        T data;
        Throwable error;
        /**
         * Set by either callback, so await returns on failure as well; data stays null when the
         * request fails.
         */
        boolean done;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFail(Throwable throwable) {
            error = throwable;
            done = true;
        }

        /** Runs the main looper until the request has ended. */
        Outcome<T> await() throws InterruptedException {
            // A 15 s deadline; fail throws an AssertionError out of the loop.
            long end = System.currentTimeMillis() + 15000;
            while (!done) {
                if (System.currentTimeMillis() > end) {
                    fail("no answer");
                }
                // Callbacks posted to the main looper only run when it is idled here; the sleep
                // gives the request's own threads time to progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    /**
     * Lets each test pass a lambda that starts any request, with the Outcome as its callback.
     */
    interface Request<T> {
        void start(Outcome<T> outcome);
    }

    static <T> Outcome<T> call(Request<T> request) throws InterruptedException {
        Outcome<T> outcome = new Outcome<>();
        request.start(outcome);
        return outcome.await();
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        // Each test points the cache at its own empty folder; every OCCache built afterwards reads
        // its index from there.
        OCUtil.getInstent().supportDirectory = tmp.newFolder("occlient").getAbsolutePath();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The secret is a parameter so a test can sign requests with a wrong one.
     */
    private OCClient client(String secret) {
        OCClient client = new OCClient();
        client.setServerAddress(server.oc.address());
        client.setServerAccessKey(server.oc.key, secret);
        return client;
    }

    private static byte[] served(String name) throws Exception {
        // The expected bytes are read straight from the server's data folder, so results are
        // compared with exactly what was served.
        return Files.readAllBytes(StubServer.data("oc").resolve("files").resolve(name));
    }

    @Test
    public void clientLoadsFromStubCachesAndFallsBackToCacheWhenServerIsDown() throws Exception {
        OCClient client = client(server.oc.secret);
        // The lambda's typed parameter fixes T for call.
        OCSchema schema = call((Outcome<OCSchema> o) -> client.loadStartSchema("s1", o)).data;
        assertEquals("s1", schema.getStartSchemaId());
        assertEquals("c1", schema.getArBindings().get(0).getContentId());
        assertEquals("t1", schema.getArBindings().get(0).getTarget());
        assertEquals("[crs1]", schema.getCrsKeyToStart().toString());

        OCPreload preload = call((Outcome<OCPreload> o) -> client.preloadForStartSchema("s1", o)).data;
        assertEquals(1, preload.getTargets().size());
        OCARTarget target = call((Outcome<OCARTarget> o) ->
                client.downloadImageForARTarget(preload.getTargets().get(0), o)).data;
        assertArrayEquals(served("t1.png"), target.getImage());

        OCARAsset asset = call((Outcome<OCARAsset> o) -> client.loadARAsset("c1", o)).data;
        assertArrayEquals(served("c1.ezp"), Files.readAllBytes(Paths.get(asset.getLocalAbsolutePath())));

        // A new OCCache reads the saved index, which shows that the online calls above wrote it to
        // disk.
        OCCache index = new OCCache();
        assertNotNull(index.getSchemaBySchemaID("s1"));
        assertNotNull(index.getPreloadBySchemaID("s1"));
        assertNotNull(index.getAssetByContentID("c1"));
        // Kept from the online run so the offline calls can pass the same target object.
        OCARTarget cachedTarget = index.getTargetByTargetID("t1");

        // With the server stopped, every load below has to be answered from the cache written
        // above.
        server.stop();
        OCClient offline = client(server.oc.secret);
        assertEquals("s1", call((Outcome<OCSchema> o) -> offline.loadStartSchema("s1", o)).data.getStartSchemaId());
        assertEquals(1, call((Outcome<OCPreload> o) -> offline.preloadForStartSchema("s1", o)).data.getTargets().size());
        assertEquals("c1", call((Outcome<OCARAsset> o) -> offline.loadARAsset("c1", o)).data.getContentId());
        assertArrayEquals(served("t1.png"),
                call((Outcome<OCARTarget> o) -> offline.downloadImageForARTarget(cachedTarget, o)).data.getImage());

        // Moving the support directory to an empty folder removes the cache, so with the server
        // down every call ends in onFail.
        OCUtil.getInstent().supportDirectory = tmp.newFolder("empty").getAbsolutePath();
        OCClient noCache = client(server.oc.secret);
        assertNotNull(call((Outcome<OCSchema> o) -> noCache.loadStartSchema("s1", o)).error);
        assertNotNull(call((Outcome<OCPreload> o) -> noCache.preloadForStartSchema("s1", o)).error);
        assertNotNull(call((Outcome<OCARAsset> o) -> noCache.loadARAsset("c1", o)).error);
        assertNotNull(call((Outcome<OCARTarget> o) -> noCache.downloadImageForARTarget(cachedTarget, o)).error);
    }

    @Test
    public void stubRefusesWrongKeyOrSignatureAndClientFailsWithoutCache() throws Exception {
        // The server's "signature mismatch" reply reaches the caller as the exception message.
        Throwable badSecret = call((Outcome<OCSchema> o) -> client("wrong").loadStartSchema("s1", o)).error;
        assertTrue(badSecret.getMessage(), badSecret.getMessage().contains("signature mismatch"));

        OCClient badKey = new OCClient();
        badKey.setServerAddress(server.oc.address());
        // The right secret under an unregistered key is refused with "unknown ocKey".
        badKey.setServerAccessKey("nobody", server.oc.secret);
        Throwable refused = call((Outcome<OCPreload> o) -> badKey.preloadForStartSchema("s1", o)).error;
        assertTrue(refused.getMessage(), refused.getMessage().contains("unknown ocKey"));

        // An unknown content id gets "Not Found", and with nothing cached there is no fallback.
        Throwable missing = call((Outcome<OCARAsset> o) -> client(server.oc.secret).loadARAsset("none", o)).error;
        assertTrue(missing.getMessage(), missing.getMessage().contains("Not Found"));
    }

    @Test
    public void localTargetsAreReportedUntilAMalformedEntry() throws Exception {
        // localBinding.json is written next to the file named by getArTagetsFilePath.
        File root = new File(LoaderLocalEZP.getInstent().getArTagetsFilePath()).getParentFile();
        root.mkdirs();
        // The third entry has no contentName, and a valid fourth entry follows it.
        Files.write(new File(root, "localBinding.json").toPath(), ("{\"arBindings\": ["
                + "{\"target\": \"a.png\", \"contentName\": \"a.ezp\"},"
                + "{\"target\": \"b.png\", \"contentName\": \"b.ezp\"},"
                + "{\"target\": \"c.png\"},"
                + "{\"target\": \"d.png\", \"contentName\": \"d.ezp\"}]}").getBytes(StandardCharsets.UTF_8));
        final List<String> pairs = new ArrayList<>();
        LoaderLocalEZP.getInstent().loaderAllTargets(new LoaderLocalEZP.LoaderResouceLisener() {
            @Override
            public void loader(String target, String contentName) {
                pairs.add(target + "=" + contentName);
            }
        });
        // Reporting stops at the malformed third entry, so d.png is never reported even though its
        // entry is well formed.
        assertEquals("[a.png=a.ezp, b.png=b.ezp]", pairs.toString());
    }

    @Test
    public void cacheUpdatesOnlyWhenModifiedChangesAndKeepsItsIndex() throws Exception {
        OCCache cache = new OCCache();
        OCSchema schema = OCSchema.fromJSONObject(new JSONObject("{\"startSchemaId\":\"s\",\"modified\":5}"));
        // An unseen schema needs caching; after updateSchema the same modified value 5 does not,
        // but 6 does.
        assertTrue(cache.shouldUpdateCacheForSchema(schema));
        cache.updateSchema(schema);
        assertFalse(cache.shouldUpdateCacheForSchema(schema));
        assertTrue(cache.shouldUpdateCacheForSchema(
                OCSchema.fromJSONObject(new JSONObject("{\"startSchemaId\":\"s\",\"modified\":6}"))));

        OCARAsset asset = OCARAsset.fromJSONObject(new JSONObject("{\"contentId\":\"c\",\"modified\":5}"));
        assertTrue(cache.shouldUpdateCacheForAsset(asset));
        // An asset only counts as valid once updateAsset has stored it.
        assertFalse(cache.isStillValidForAsset(asset));
        cache.updateAsset(asset);
        assertFalse(cache.shouldUpdateCacheForAsset(asset));
        assertTrue(cache.isStillValidForAsset(asset));

        OCPreload preload = OCPreload.fromJSONObject(new JSONObject("{\"startSchemaId\":\"s\",\"modified\":5,"
                + "\"targets\":[{\"targetId\":\"t\",\"modified\":5}]}"));
        OCARTarget target = preload.getTargets().get(0);
        assertTrue(cache.shouldUpdateCacheForPreload(preload));
        cache.updatePreload(preload);
        assertFalse(cache.shouldUpdateCacheForPreload(preload));
        // Targets are indexed only when the index is read again.
        assertTrue(cache.shouldUpdateImageOfTarget(target));

        // An index too large to save leaves the saved one as it was.
        cache.updateSchema(OCSchema.fromJSONObject(new JSONObject().put("startSchemaId", "big")
                .put("name", new String(new char[70000]).replace('\0', 'x'))));

        // A fresh OCCache rereads the saved index, in which the schema, the asset and the target
        // all stand at modified 5; only the target at 6 is reported as needing an update.
        OCCache reread = new OCCache();
        assertFalse(reread.shouldUpdateCacheForSchema(schema));
        assertFalse(reread.shouldUpdateCacheForAsset(asset));
        assertFalse(reread.shouldUpdateImageOfTarget(target));
        assertTrue(reread.shouldUpdateImageOfTarget(OCARTarget.fromJSONObject(
                new JSONObject("{\"targetId\":\"t\",\"modified\":6}"), true)));

        // clearCache empties the cache, so a newly built OCCache finds nothing.
        reread.clearCache();
        assertNull(new OCCache().getSchemaBySchemaID("s"));
    }

    @Test
    public void signatureCoversSortedParamsKeyAndTimestampPlusSecret() throws Exception {
        // A TreeMap keeps the keys sorted, so "a" comes before "b" even though it is put second.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("b", "2");
        params.put("a", "1");
        long before = System.currentTimeMillis();
        // signParam adds timestamp, ocKey and signature to the same map.
        new OCAuth("k", "s").signParam(params);
        String timestamp = params.get("timestamp");
        assertTrue(Long.parseLong(timestamp) >= before);
        assertEquals("k", params.get("ocKey"));
        // The expected signature is SHA-256 over each key and value in sorted order (a1, b2,
        // ocKeyk, timestamp plus its value), followed by the secret "s", written as lowercase hex.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("a1b2ocKeyktimestamp" + timestamp + "s").getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), params.get("signature"));
        // -1 becomes "ff" and 10 becomes "0a": two lowercase digits per byte.
        assertEquals("ff0a", OCAuth.bytes2Hex(new byte[]{-1, 10}));

        // Sorted pairs are joined as key=value&, keeping the trailing "&"; an empty map leaves
        // only "u?".
        assertEquals("u?a=1&b=2&", OCUtil.getInstent().addQueryParamToUrl(
                new TreeMap<String, String>() {{ put("b", "2"); put("a", "1"); }}, "u"));
        assertEquals("u?", OCUtil.getInstent().addQueryParamToUrl(new TreeMap<String, String>(), "u"));
    }
}
