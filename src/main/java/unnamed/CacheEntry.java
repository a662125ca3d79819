package unnamed;

/**
 * A cached response: the raw body saved under the request's cache key, and when it was saved.
 */
public class CacheEntry<T> {

    public String key;
    public String body;
    public long time;

    public CacheEntry(String key, String body, long time) {
        this.key = key;
        this.body = body;
        this.time = time;
    }
}
