/*
 * Declares the one method through which a call is started with a callback.
 */
package unnamed;

/**
 * api请求入口
 */
public interface Call<T> {
    void enqueue(Callback<T> callback);
}
