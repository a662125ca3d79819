package cn.garretix;

/**
 * File access that PlayerView.setFileSystem hands to native code.
 */
public interface IFileSystem {
}
