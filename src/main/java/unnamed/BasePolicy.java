/*
 * A request policy: prepare may return a cache entry, which requestAsync carries through. On the
 * main thread the callback gets onStart, then onCache may answer, otherwise send runs the OkHttp
 * call. report moves the outcome back to main, where success gives onResult then onFinish, and
 * failure goes to onNetworkError. Subclasses change behaviour through prepare, onCache,
 * onNetworkSuccess and onNetworkError.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.aisched.MainApplication;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Sends the request and reports to the callback on the main thread. A policy that reads the cache
 * returns it from prepare, answers from it in onCache or onNetworkError, and saves each good body.
 * Cached bodies are files under the app's cache dir, named by the md5 of the cache key.
 */
public abstract class BasePolicy<T> implements Policy<T> {
    /**
     * One static client is shared by every policy, so OkHttp's connection pool and dispatcher
     * serve all requests.
     */
    private static OkHttpClient client = new OkHttpClient();
    protected BaseRequest<T, ? extends BaseRequest> request;

    public BasePolicy(BaseRequest<T, ? extends BaseRequest> request) {
        this.request = request;
    }

    /**
     * Reads no cache.
     */
    @Override
    public CacheEntry<T> prepare() {
        return null;
    }

    @Override
    public void requestAsync(final CacheEntry<T> cached, final Callback<T> callback) {
        // When onCache returns true, send is skipped and onFinish is not called here.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onStart(request);
                if (!onCache(cached, callback)) {
                    send(cached, callback);
                }
            }
        });
    }

    /**
     * Runs before the request with what prepare read; true when the cache answered and no request
     * goes out.
     */
    protected boolean onCache(CacheEntry<T> cached, Callback<T> callback) {
        return false;
    }

    /**
     * Runs on the network thread with a body that parsed.
     */
    protected void onNetworkSuccess(String body) {
    }

    /**
     * The default reports the error, then finishes. The cached entry is passed so that an override
     * can answer from it instead.
     */
    protected void onNetworkError(ApiResult<T> result, CacheEntry<T> cached, Callback<T> callback) {
        callback.onError(result);
        callback.onFinish();
    }

    private void send(final CacheEntry<T> cached, final Callback<T> callback) {
        // enqueue runs on OkHttp's threads, so both callbacks below run off the main thread.
        client.newCall(request.toRequest()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                report(new ApiResult<T>(null, e, 0, false), cached, callback);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                ApiResult<T> result;
                try {
                    // The body is read before the status check, which consumes it even on failure.
                    // A non-2xx response, for example 500, becomes IOException("HTTP 500") and
                    // takes the error path.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    result = new ApiResult<>(convert(callback, response, body), null, response.code(), false);
                    // Runs only after convert succeeded, so a body that fails to parse never
                    // reaches onNetworkSuccess.
                    onNetworkSuccess(body);
                } catch (Exception e) {
                    // HTTP and parse failures keep the real response code, whereas onFailure
                    // reports 0 because no response came back.
                    result = new ApiResult<>(null, e, response.code(), false);
                }
                report(result, cached, callback);
            }
        });
    }

    private void report(final ApiResult<T> result, final CacheEntry<T> cached, final Callback<T> callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Only exception decides the branch.
                if (result.exception != null) {
                    onNetworkError(result, cached, callback);
                } else {
                    callback.onResult(result);
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * Hands the cached body to the callback as a result; false when there is none or it no longer
     * parses.
     */
    protected boolean deliverCache(CacheEntry<T> cached, Callback<T> callback) {
        if (cached == null) {
            return false;
        }
        // A made-up 200 response around the real request lets convertResponse parse the cached
        // text as if it came from the network.
        Response response = new Response.Builder().request(request.toRequest())
                .protocol(Protocol.HTTP_1_1).code(200).message("cache").build();
        T data;
        try {
            data = convert(callback, response, cached.body);
        } catch (Exception e) {
            return false;
        }
        // Code 0 and fromCache true mark the result, and onFinish is left to the caller.
        callback.onResult(new ApiResult<>(data, null, 0, true));
        return true;
    }

    @SuppressWarnings("unchecked")
    private T convert(Callback<T> callback, Response response, String body) throws IOException {
        // A fresh JSON body is wrapped around the string, because the original stream has already
        // been read and a cache response has no body.
        MediaType type = MediaType.parse("application/json; charset=utf-8");
        T data = (T) callback.convertResponse(response.newBuilder().body(ResponseBody.create(type, body)).build());
        // A null conversion counts as a failure, so no result is delivered with a null body.
        if (data == null) {
            throw new IOException("empty body");
        }
        return data;
    }

    protected CacheEntry<T> readCache() {
        File file = cacheFile();
        // A missing or unreadable file gives null, just like having no cache, and time is the
        // file's last-modified time.
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return new CacheEntry<>(request.getCacheKey(), source.readUtf8(), file.lastModified());
        } catch (IOException e) {
            return null;
        }
    }

    protected void saveCache(String body) {
        File file = cacheFile();
        // Creates the api directory on the first save. Write errors are only logged, so a failed
        // save never fails the request.
        file.getParentFile().mkdirs();
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeUtf8(body);
        } catch (IOException e) {
            DebugLog.error("cache", "save failed: " + file, e);
        }
    }

    private File cacheFile() {
        // Hashing the cache key gives a safe file name, and the same key always maps to the same
        // file, so each save overwrites the last.
        return new File(MainApplication.getAppContext().getCacheDir(),
                "api/" + SignUtil.md5Hex(request.getCacheKey(), 0));
    }

    private static void runOnMain(Runnable task) {
        // Runs inline when already on main, keeping the calls synchronous, and otherwise posts the
        // task to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
