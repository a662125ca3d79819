package unnamed;

/**
 * 不从缓存中读取: the network only, no cache read or written.
 */
public class NoCachePolicy<T> extends BasePolicy<T> {

    public NoCachePolicy(BaseRequest<T, ? extends BaseRequest> request) {
        super(request);
    }
}
