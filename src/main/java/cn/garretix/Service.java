/*
 * Base for services driven by command ids. command() sends an id plus a param and a result
 * dictionary to nativeCommand. Each getter or setter builds fresh dictionaries, fills param under
 * a fixed key, and on success reads result under a fixed key. The no-argument constructor calls
 * nativeInit and finalize calls nativeDispose. These native methods take no handle argument and
 * are called on the Java object itself.
 */
package cn.garretix;

public abstract class Service {
    private long nativeObj = 0;
    /**
     * These ids and key strings are what nativeCommand is given and must match what the native
     * handler expects. The get and set of type share the key "type", and those of desc share
     * "desc".
     */
    private int CID_GET_SERVICE_ID = 1806281;
    private int CID_GET_SERVICE_TYPE = 1806282;
    private int CID_SET_SERVICE_TYPE = 1807041;
    private int CID_GET_SERVICE_DESC = 1806283;
    private int CID_SET_SERVICE_DESC = 1806284;
    private String KEY_GET_SERVICE_ID_RESULT_ID = "id";
    private String KEY_GET_SERVICE_TYPE_RESULT_TYPE = "type";
    private String KEY_SET_SERVICEE_TYPE_PARAM_TYPE = "type";
    private String KEY_GET_SERVICE_DESC_RESULT_DESC = "desc";
    private String KEY_SET_SERVICE_DESC_PARAM_DESC = "desc";

    public Service() {
        nativeInit();
    }

    /**
     * Does not call nativeInit, leaving initialisation to the subclass; StreamService calls
     * super(0L) and then its own nativeInit.
     */
    protected Service(long ptr) {
    }
    protected void finalize() {
        nativeDispose();
    }


    private native boolean nativeCommand(int cid,GarreTixDictionary param,GarreTixDictionary result);
    private native void nativeInit();
    private native void nativeDispose();

    public boolean command(int cid,GarreTixDictionary param,GarreTixDictionary result)
    {
        return nativeCommand(cid,param,result);
    }
    /**
     * On failure the getters fall back to 0 for the id, "Unknown" for the type and "" for the
     * desc. None of these can be told apart from the same value actually stored.
     */
    public int getServiceId()
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        if (!this.command(CID_GET_SERVICE_ID,param,result))
        {
            return  0;
        }
        else
        {
            return result.getInt32(KEY_GET_SERVICE_ID_RESULT_ID);
        }
    }

    public String getServiceType()
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        if (!this.command(CID_GET_SERVICE_TYPE,param,result))
        {
            return  "Unknown";
        }
        else
        {
            return result.getString(KEY_GET_SERVICE_TYPE_RESULT_TYPE);
        }
    }

    /**
     * The boolean from command is not passed on, so callers cannot see whether the set took
     * effect.
     */
    public void setServiceType(String type)
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        param.setString(KEY_SET_SERVICEE_TYPE_PARAM_TYPE,type);
        if (!this.command(CID_SET_SERVICE_TYPE,param,result))
        {
        }
    }

    public String getServiceDesc()
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        if (!this.command(CID_GET_SERVICE_DESC,param,result))
        {
            return  "";
        }
        else
        {
            return result.getString(KEY_GET_SERVICE_DESC_RESULT_DESC);
        }
    }

    public void setServiceDesc(String desc)
    {
        GarreTixDictionary param = new GarreTixDictionary();
        GarreTixDictionary result = new GarreTixDictionary();
        param.setString(KEY_SET_SERVICE_DESC_PARAM_DESC,desc);
        if (!this.command(CID_SET_SERVICE_DESC,param,result))
        {
        }
    }

}
