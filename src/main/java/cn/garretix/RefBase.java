package cn.garretix;

/**
 * Base of objects that keep a native counterpart alive.
 */
public class RefBase {
}
