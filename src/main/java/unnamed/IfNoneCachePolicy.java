package unnamed;

/**
 * 如果缓存不存在, 才去请求网络: a cached body answers alone; without one the request goes out and
 * its body is saved.
 */
public class IfNoneCachePolicy<T> extends BasePolicy<T> {

    public IfNoneCachePolicy(BaseRequest<T, ? extends BaseRequest> request) {
        super(request);
    }

    @Override
    public CacheEntry<T> prepare() {
        return readCache();
    }

    @Override
    protected boolean onCache(CacheEntry<T> cached, Callback<T> callback) {
        if (deliverCache(cached, callback)) {
            callback.onFinish();
            return true;
        }
        return false;
    }

    @Override
    protected void onNetworkSuccess(String body) {
        saveCache(body);
    }
}
