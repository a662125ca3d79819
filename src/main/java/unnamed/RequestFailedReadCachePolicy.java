package unnamed;

/**
 * 请求网络失败后可以读取缓存: the network answers and its body is saved; when it fails, the cached
 * body answers instead, if there is one.
 */
public class RequestFailedReadCachePolicy<T> extends BasePolicy<T> {

    public RequestFailedReadCachePolicy(BaseRequest<T, ? extends BaseRequest> request) {
        super(request);
    }

    @Override
    public CacheEntry<T> prepare() {
        return readCache();
    }

    @Override
    protected void onNetworkSuccess(String body) {
        saveCache(body);
    }

    @Override
    protected void onNetworkError(ApiResult<T> result, CacheEntry<T> cached, Callback<T> callback) {
        if (deliverCache(cached, callback)) {
            callback.onFinish();
        } else {
            super.onNetworkError(result, cached, callback);
        }
    }
}
