package cn.velnelix.occlient.net;

/**
 * No-op implementation of every callback, so callers override only the methods they need.
 */
public class AsyncCallbackImp <T> implements AsyncCallback<T> {

    @Override
    public void onSuccess(T data) {
        // Leave it for you to implement
    }

    @Override
    public void onFail(Throwable throwable) {
        // Leave it for you to implement
    }

    @Override
    public void onProgress(String taskName, float progress) {
        // Leave it for you to implement
    }
}
