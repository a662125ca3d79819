package unnamed;

/**
 * A cache policy: prepare runs first and reads what the policy needs from the cache (null when it
 * reads none), then requestAsync sends the request and reports to the callback.
 */
public interface Policy<T> {

    CacheEntry<T> prepare();

    void requestAsync(CacheEntry<T> cached, Callback<T> callback);
}
