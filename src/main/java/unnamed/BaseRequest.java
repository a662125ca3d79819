package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * One API request: url, form params, and the cache mode or a custom policy. R is the
 * concrete request type, returned by the setters.
 */
@SuppressWarnings("unchecked")
public class BaseRequest<T, R extends BaseRequest> {
    private String url;
    private Object tag;
    private Map<String, Object> params = new LinkedHashMap<>();
    private CachePolicy cacheMode = CachePolicy.DEFAULT;
    private Policy<T> cachePolicy;

    public BaseRequest(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R params(Map<String, Object> params) {
        this.params.putAll(params);
        return (R) this;
    }

    public R cacheMode(CachePolicy cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    public R cachePolicy(Policy<T> cachePolicy) {
        this.cachePolicy = cachePolicy;
        return (R) this;
    }

    public String getUrl() {
        return url;
    }

    public CachePolicy getCacheMode() {
        return cacheMode;
    }

    /**
     * A custom policy, which CachedCall prefers to the cache mode's; null when none is set.
     */
    public Policy<T> getCachePolicy() {
        return cachePolicy;
    }

    /**
     * The url: the params hold the changing timestamp and sign, so they are left out.
     */
    public String getCacheKey() {
        return url;
    }

    /**
     * The form POST this request sends.
     */
    public Request toRequest() {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                body.add(param.getKey(), param.getValue().toString());
            }
        }
        return new Request.Builder().url(url).post(body.build()).tag(tag).build();
    }
}
