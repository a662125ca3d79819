/*
 * Drives one CachedCall per cache mode against a fresh stub server and records the callback
 * sequence as strings such as "cache 10001", so each test compares the whole ordered sequence in
 * one assertEquals. Whether a body fetched over the network is saved depends on the mode. Later
 * calls in the same test, sometimes made after the server is stopped, show whether a saved body is
 * read back. Every call blocks until "finish" is recorded, so the calls within a test run one
 * after another.
 */
package unnamed;

import com.google.gson.Gson;
import com.iflytek.aisched.ui.bean.RespBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/**
 * Each cache mode through CachedCall: where the answers come from, in which order, and what is
 * saved. The stub answers any unsigned request with a JSON refusal, which is a body like any other.
 */
@RunWith(RobolectricTestRunner.class)
public class CachePolicyTest {
    StubServer server;
    String url;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        // The nanoTime query value gives each test its own URL, and each test's first call expects
        // nothing cached for it. The API stub answers getAppList without a valid sign with its
        // bad-sign reply, code 10001, which is why every answer below reads 10001.
        url = server.baseUrl() + "/api/getAppList?run=" + System.nanoTime();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs one call and returns what the callback saw, in order. */
    List<String> call(CachePolicy mode) throws Exception {
        // Filled by the callback and read after the wait; its order is the order in which the
        // callbacks ran.
        final List<String> events = new ArrayList<>();
        BaseRequest<RespBean, BaseRequest> request = new BaseRequest<>(url);
        // Each call builds a new request from the current url field, which
        // requestFailedReadCacheFallsBackOnlyOnFailure swaps between calls.
        new CachedCall<>(request.cacheMode(mode)).enqueue(new Callback<RespBean>() {
            @Override
            public void onStart(BaseRequest<RespBean, ? extends BaseRequest> request) {
                events.add("start");
            }

            @Override
            public Object convertResponse(Response response) throws IOException {
                // The body is parsed as RespBean whatever its code, so the refusal arrives through
                // onResult, not onError.
                return new Gson().fromJson(response.body().string(), RespBean.class);
            }

            @Override
            public void onResult(ApiResult<RespBean> result) {
                // Records where the body came from and its code, e.g. "network 10001" for a body
                // fetched now and "cache 10001" for one saved by an earlier call.
                events.add((result.fromCache ? "cache " : "network ") + result.body.code);
            }

            @Override
            public void onError(ApiResult<RespBean> result) {
                events.add("error");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        // Blocks until onFinish has run, so the next call starts only after all of this call's
        // callbacks are in.
        ApiJobsTest.await("the call", () -> events.contains("finish"));
        return events;
    }

    @Test
    public void networkOnlyModesNeitherReadNorWriteTheCache() throws Exception {
        for (CachePolicy mode : new CachePolicy[]{CachePolicy.DEFAULT, CachePolicy.NO_CACHE}) {
            assertEquals("[start, network 10001, finish]", call(mode).toString());
        }
        // IF_NONE_CACHE_REQUEST still goes to the network here, showing that the two modes above
        // saved nothing; this call does save its body, as the next test shows.
        assertEquals("[start, network 10001, finish]", call(CachePolicy.IF_NONE_CACHE_REQUEST).toString());
        server.stop();
        // With the server gone and a body now cached, both modes still report an error, so neither
        // reads the cache.
        for (CachePolicy mode : new CachePolicy[]{CachePolicy.DEFAULT, CachePolicy.NO_CACHE}) {
            assertEquals("[start, error, finish]", call(mode).toString());
        }
    }

    @Test
    public void ifNoneCacheRequestsOnlyWithoutACachedBody() throws Exception {
        assertEquals("[start, network 10001, finish]", call(CachePolicy.IF_NONE_CACHE_REQUEST).toString());
        // The number of requests the stub has logged so far; the second call must leave it
        // unchanged.
        int requests = server.api.log.size();
        assertEquals("[start, cache 10001, finish]", call(CachePolicy.IF_NONE_CACHE_REQUEST).toString());
        assertEquals(requests, server.api.log.size());
    }

    @Test
    public void firstCacheThenRequestAnswersTwiceWhenCached() throws Exception {
        assertEquals("[start, network 10001, finish]", call(CachePolicy.FIRST_CACHE_THEN_REQUEST).toString());
        // With a body now cached, the cached answer comes first and the fresh one follows, both
        // before finish.
        assertEquals("[start, cache 10001, network 10001, finish]", call(CachePolicy.FIRST_CACHE_THEN_REQUEST).toString());
        server.stop();
        // The cached answer is still delivered before the failed request reports its error.
        assertEquals("[start, cache 10001, error, finish]", call(CachePolicy.FIRST_CACHE_THEN_REQUEST).toString());
    }

    @Test
    public void requestFailedReadCacheFallsBackOnlyOnFailure() throws Exception {
        String good = url;
        // A path outside the stub's API, swapped in so that the first call fails with nothing
        // cached for its URL and gives a plain error.
        url = server.baseUrl() + "/missing";
        assertEquals("[start, error, finish]", call(CachePolicy.REQUEST_FAILED_READ_CACHE).toString());
        url = good;
        assertEquals("[start, network 10001, finish]", call(CachePolicy.REQUEST_FAILED_READ_CACHE).toString());
        server.stop();
        // With the request failing, the body saved by the previous call stands in, and no error is
        // reported.
        assertEquals("[start, cache 10001, finish]", call(CachePolicy.REQUEST_FAILED_READ_CACHE).toString());
    }
}
