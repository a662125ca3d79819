package unnamed;

/**
 * The outcome of one call: the body when one was read, else the exception, and the HTTP code
 * (0 when no response came back or the body came from the cache).
 */
public class ApiResult<T> {

    public T body;
    public Throwable exception;
    public int code;
    public boolean fromCache;

    public ApiResult(T body, Throwable exception, int code, boolean fromCache) {
        this.body = body;
        this.exception = exception;
        this.code = code;
        this.fromCache = fromCache;
    }
}
