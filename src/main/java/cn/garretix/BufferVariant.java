/*
 * Wraps a byte array in a native buffer object whose handle is kept in mNativePtr. The public
 * constructors create it, and release() or, failing that, finalize destroys it. Both paths zero
 * the handle afterwards, so a second release or a later finalize does nothing.
 */
package cn.garretix;

public class BufferVariant {
    /**
     * The integer from getValue is what nativeCreateFromByteArray receives as its option argument.
     */
    public enum ParamOption {
        Shareble(0),
        Transferred(1),
        DeepCopy(2);

        private final int id;

        private ParamOption(int id) {
            this.id = id;
        }
        public int getValue() {
            return id;
        }
    }
    /**
     * Zero means no native object is held. It is checked before every destroy.
     */
    private long mNativePtr = 0;
    private String TAG = "GarreTix";

    public BufferVariant(byte[] data, int len, BufferVariantType type) {
        // Callers that give no option get Transferred.
        this(data,len, type, ParamOption.Transferred);
    }

    public BufferVariant(byte[] data, int len, BufferVariantType type, ParamOption option) {
        mNativePtr = nativeCreateFromByteArray(data, len, type.getValue(), option.getValue());
    }
    private BufferVariant()
    {
    }

    private BufferVariant(BufferVariantType type, ParamOption option) throws Exception {
        throw new Exception("Not Implemented");
    }

    @Override
    protected void finalize() {
        if( 0 != mNativePtr ){
            // Reaching this log means release() was never called before the object was collected.
            android.util.Log.i(TAG, "better release BufferVariant!");
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
    }


    public void release()
    {
        if( 0 != mNativePtr ){
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
    }

    private native long nativeCreateFromByteArray(byte[] data, int len, int type, int option);

    private native long nativeDestroy(long self);

}
