package unnamed;

import java.io.IOException;

import okhttp3.Response;

/**
 * What a policy reports a call to. convertResponse runs on the network thread, the rest on the
 * main thread, onFinish always last.
 */
public interface Callback<T> {

    /**
     * Called once before the request goes out.
     */
    void onStart(BaseRequest<T, ? extends BaseRequest> request);

    /**
     * Turns a response, from the network or rebuilt from the cache, into the body.
     */
    Object convertResponse(Response response) throws IOException;

    /**
     * A body came back, from the network or from the cache (result.fromCache).
     */
    void onResult(ApiResult<T> result);

    /**
     * Network or parse failure.
     */
    void onError(ApiResult<T> result);

    void onFinish();
}
