package unnamed;

/**
 * 普通网络请求: the network only, no cache read or written.
 */
public class DefaultPolicy<T> extends BasePolicy<T> {

    public DefaultPolicy(BaseResponse<T, ? extends BaseResponse> request) {
        super(request);
    }
}
