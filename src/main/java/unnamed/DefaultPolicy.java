package unnamed;

/**
 * 普通网络请求: the network only, no cache read or written.
 */
public class DefaultPolicy<T> extends BasePolicy<T> {

    public DefaultPolicy(BaseRequest<T, ? extends BaseRequest> request) {
        super(request);
    }
}
