package cn.velnelix.occlient.net;

/**
 * Outcome of one background request; each request ends with onSuccess or onFail.
 */
public interface AsyncCallback<T> {

    void onSuccess(final T data);

    /**
     * post in main thread
     */
    void onFail(final Throwable throwable);

    /**
     * post in main thread
     */
    void onProgress(final String taskName, final float progress);

}
