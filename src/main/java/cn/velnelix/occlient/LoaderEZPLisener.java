/*
 * Callback that reports either a path string or a failure.
 */
package cn.velnelix.occlient;

public interface LoaderEZPLisener{
    public void onSucess(String path);
    public void fail();
}
