package cn.garretix;

/**
 * Native-side value that ExternalFrameStreamer passes through; Java reads no member of it.
 */
public class Frame extends RefBase {
}
