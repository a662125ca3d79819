/*
 * Wraps a request in a Call whose enqueue runs a cache policy. The constructor picks the policy
 * from the request's cache mode, and a custom policy set on the request replaces that choice.
 * enqueue asks the policy to prepare a cache entry, then passes that entry and the callback to the
 * policy's async request.
 */
package unnamed;

public class CachedCall<T> implements Call<T> {
    private Policy<T> cachePolicy = null;
    private BaseRequest<T, ? extends BaseRequest> request;

    public CachedCall(BaseRequest<T, ? extends BaseRequest> request) {
        this.request = request;
        cachePolicy = createPolicy();
    }

    private Policy<T> createPolicy() {
        switch (request.getCacheMode()) {
            case DEFAULT:
                cachePolicy = new DefaultPolicy<>(request);
                break;
            case NO_CACHE:
                cachePolicy = new NoCachePolicy<>(request);
                break;
            case IF_NONE_CACHE_REQUEST:    //如果本地没有缓存才请求网络,否则使用缓存的情况
                cachePolicy = new IfNoneCachePolicy<>(request);
                break;
            case FIRST_CACHE_THEN_REQUEST:
                cachePolicy = new FirstCacheThenRequestPolicy<>(request);
                break;
            case REQUEST_FAILED_READ_CACHE: //请求失败后，读取本地缓存
                cachePolicy = new RequestFailedReadCachePolicy<>(request);
                break;
            default:
                break;

        }
        //自定义第三方缓存的优先级要高
        if (request.getCachePolicy() != null) {
            cachePolicy = request.getCachePolicy();
        }
        // Fails at construction when the mode matched no case and the request carries no custom
        // policy.
        Checks.checkNotNull(cachePolicy, "policy == null");
        return cachePolicy;
    }

    /**
     * Builds a new call on the same request, so the policy is chosen again rather than shared with
     * this call.
     */
    public Call<T> copy() {
        return new CachedCall<>(request);
    }

    @Override
    public void enqueue(Callback<T> callback) {
        Checks.checkNotNull(callback, "callback == null");
        CacheEntry<T> cached = cachePolicy.prepare();
        cachePolicy.requestAsync(cached, callback);
    }

    @Override
    public Object clone() {
        return copy();
    }

}
