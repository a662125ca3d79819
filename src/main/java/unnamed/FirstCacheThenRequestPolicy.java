package unnamed;

/**
 * 先加载缓存,同时请求网络: the cached body answers first, then the network's, which is saved.
 */
public class FirstCacheThenRequestPolicy<T> extends BasePolicy<T> {

    public FirstCacheThenRequestPolicy(BaseRequest<T, ? extends BaseRequest> request) {
        super(request);
    }

    @Override
    public CacheEntry<T> prepare() {
        return readCache();
    }

    @Override
    protected boolean onCache(CacheEntry<T> cached, Callback<T> callback) {
        deliverCache(cached, callback);
        return false;
    }

    @Override
    protected void onNetworkSuccess(String body) {
        saveCache(body);
    }
}
