/*
 * Key-value dictionary of int32, float, string and BufferVariant entries held in a native object.
 * Each public method passes mNativePtr and its arguments straight to a static native counterpart.
 * The object is created in the constructor and destroyed only in finalize, with no explicit
 * release, so it lives until the Java object is collected. Callers can test an entry's type with
 * the is* methods before the matching get*. Keys are walked with loopReset followed by repeated
 * loopNextKey calls; the Java class keeps no cursor, so any iteration state sits behind
 * mNativePtr.
 */
package cn.garretix;

public class GarreTixDictionary {
    /**
     * Handle of the native dictionary, passed as the first argument of every accessor.
     */
    private long mNativePtr = 0;
    public GarreTixDictionary()
    {
        mNativePtr = nativeCreate();
    }

    @Override
    protected void finalize() {
        // The check skips nativeDestroy when creation left the handle at zero.
        if(mNativePtr !=0)
        {
            nativeDestroy(mNativePtr);
        }
        mNativePtr = 0;
    }

    /**
     * Create and destroy are instance methods, while every accessor is static and takes the handle
     * explicitly. An accessor therefore depends only on the long it is given, not on the Java
     * object.
     */
    private native long nativeCreate();
    private native void nativeDestroy(long self);
    private static native int nativeSize(long self);
    private static native int nativeGetInt32(long self,String key);
    private static native float nativeGetFloat(long self,String key);
    private static native String nativeGetString(long self,String key);
    private static native  BufferVariant nativeGetBufferVariant(long self,String key);
    private static native  boolean nativeIsInt32(long self,String key);
    private static native  boolean nativeIsFloat(long self,String key);
    private static native  boolean nativeIsString(long self,String key);
    private static native  boolean nativeIsBufferVariant(long self,String key);
    private static native  void nativeSetInt32(long self,String key, int value);
    private static native  void nativeSetFloat(long self,String key, float value);
    private static native  void nativeSetString(long self,String key, String value);
    private static native  void nativeSetBufferVariant(long self,String key, BufferVariant value);
    private static native void nativeLoopReset(long self);
    private static native String nativeLoopNextKey(long self);

    /**
     * Returns whatever count the native side reports for the handle.
     */
    public int size()
    {
        return nativeSize(mNativePtr);
    }

    /**
     * No type or presence check happens here, so what comes back for a missing or differently
     * typed key is decided natively.
     */
    public int getInt32(String key)
    {
        return nativeGetInt32(mNativePtr,key);
    }
    public float getFloat(String key)
    {
        return nativeGetFloat(mNativePtr,key);
    }
    public String getString(String key)
    {
        return nativeGetString(mNativePtr,key);
    }

    public BufferVariant getBufferVariant(String key)
    {
        return nativeGetBufferVariant(mNativePtr,key);
    }

    public boolean isInt32(String key)
    {
        return nativeIsInt32(mNativePtr,key);
    }
    public boolean isFloat(String key)
    {
        return nativeIsFloat(mNativePtr,key);
    }
    public boolean isString(String key)
    {
        return nativeIsString(mNativePtr,key);
    }
    public boolean isBufferVariant(String key)
    {
        return nativeIsBufferVariant(mNativePtr,key);
    }

    /**
     * Setters return nothing, so the caller never learns whether the store succeeded.
     */
    public void setInt32(String key, int value)
    {
        nativeSetInt32(mNativePtr,key,value);
    }
    public void setFloat(String key, float value)
    {
        nativeSetFloat(mNativePtr,key,value);
    }
    public void setString(String key, String value)
    {
        nativeSetString(mNativePtr,key,value);
    }
    /**
     * The BufferVariant object itself goes to native code. Its own lifetime is still managed
     * through its release() or finalize.
     */
    public void setBufferVariant(String key, BufferVariant value)
    {
        nativeSetBufferVariant(mNativePtr,key,value);
    }

    /**
     * loopReset must come before a walk with loopNextKey.
     */
    public void loopReset()
    {
        nativeLoopReset(mNativePtr);
    }
    public String loopNextKey()
    {
        return nativeLoopNextKey(mNativePtr);
    }
}
