/*
 * Service for a frame stream: start and stop, pushing raw image bytes with pixel format and size,
 * and getting and setting camera type and orientation. Each operation is sent through the
 * inherited command() with its own ids and keys. The public constructor goes through
 * Service(long), which skips Service's nativeInit, then calls this class's private nativeInit.
 * finalize overrides Service.finalize without calling it, so the dispose that runs is this
 * class's.
 */
package cn.garretix;

public class StreamService extends Service {
    /**
     * Command ids and dictionary keys for this service. Each get/set pair shares one key, such as
     * "cameraType" or "orientation".
     */
    private int CID_STREAM_SERVICE_START = 1806285;
    private int CID_STREAM_SERVICE_STOP = 1806286;
    private int CID_STREAM_SERVICE_UPDATE_FRAME = 1806287;
    private int CID_STREAM_SERVICE_GET_CAMERA_TYPE = 1806291;
    private int CID_STREAM_SERVICE_SET_CAMERA_TYPE = 1806292;
    private int CID_STREAM_SERVICE_GET_ORIENTATION = 1806293;
    private int CID_STREAM_SERVICE_SET_ORIENTATION = 1806294;
    private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_IMAGE = "image";
    private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_PIXEL_FORMAT = "pixelFormat";
    private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_WIDTH = "width";
    private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_HEIGHT = "height";
    private String KEY_STREAM_SERVICE_GET_CAMERA_TYPE_RESULT_TYPE = "cameraType";
    private String KEY_STREAM_SERVICE_SET_CAMERA_TYPE_PARAM_TYPE = "cameraType";
    private String KEY_STREAM_SERVICE_GET_ORIENTATION_RESULT_ORIENTATION = "orientation";
    private String KEY_STREAM_SERVICE_SET_ORIENTATION_PARAM_ORIENTATION = "orientation";

    public StreamService() {
        super(0L);
        nativeInit();
    }

    /**
     * With no explicit super call this runs Service(), so it invokes Service's nativeInit rather
     * than this class's.
     */
    protected StreamService(long ptr) {
    }

    protected void finalize() {
        nativeDispose();
    }

    private native void nativeInit();
    private native void nativeDispose();

    /**
     * As with the setters, a failed start or stop is not reported to the caller.
     */
    public void start()
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        if (!this.command(CID_STREAM_SERVICE_START,param,result))
        {
        }
    }

    public void stop()
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        if (!this.command(CID_STREAM_SERVICE_STOP,param,result))
        {
        }
    }

    /**
     * The whole array is wrapped with len = image.length (a 1000-byte array gives len 1000), using
     * the default Transferred option. A null image throws NullPointerException at image.length.
     * Pixel format, width and height go in as int32 entries beside the buffer.
     */
    public  void updateFrame(byte[] image,int pixelFormat,int width,int height)
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        BufferVariant _image = new BufferVariant(image, image.length, BufferVariantType.Image);
        param.setBufferVariant(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_IMAGE,_image);
        param.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_PIXEL_FORMAT,pixelFormat);
        param.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_WIDTH,width);
        param.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_HEIGHT,height);
        if (!this.command(CID_STREAM_SERVICE_UPDATE_FRAME,param,result))
        {
            // The buffer is released on both paths right after command returns, so its native
            // object lasts only for that call.
            _image.release();
            return;
        }
        _image.release();
    }

    /**
     * Camera type and orientation both default to 0 on failure. A caller cannot distinguish that
     * from a stored 0.
     */
    public int getCameraType()
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        if (!this.command(CID_STREAM_SERVICE_GET_CAMERA_TYPE,param,result))
        {
            return  0;
        }
        else
        {
            return result.getInt32(KEY_STREAM_SERVICE_GET_CAMERA_TYPE_RESULT_TYPE);
        }
    }

    public void setCameraType(int cameraType)
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        param.setInt32(KEY_STREAM_SERVICE_SET_CAMERA_TYPE_PARAM_TYPE,cameraType);
        if (!this.command(CID_STREAM_SERVICE_SET_CAMERA_TYPE,param,result))
        {
        }
    }

    public int getOrientation()
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        if (!this.command(CID_STREAM_SERVICE_GET_ORIENTATION,param,result))
        {
            return  0;
        }
        else
        {
            return result.getInt32(KEY_STREAM_SERVICE_GET_ORIENTATION_RESULT_ORIENTATION);
        }
    }

    /**
     * The orientation is sent as given; no range is checked on the Java side.
     */
    public void setOrientation(int orientation)
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        param.setInt32(KEY_STREAM_SERVICE_SET_ORIENTATION_PARAM_ORIENTATION,orientation);
        if (!this.command(CID_STREAM_SERVICE_SET_ORIENTATION,param,result))
        {
        }
    }
}
