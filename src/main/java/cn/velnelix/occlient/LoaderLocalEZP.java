/*
 * Finds local AR resources in a fixed folder on external storage and reports each entry listed in
 * its JSON file. The first getInstent call creates the single instance and the root folder.
 * loaderAllTargets reads localBinding.json from that folder and passes each entry's target and
 * contentName to the caller's listener. The path getters expose the targets and ezps subfolders
 * under the same root.
 */
package cn.velnelix.occlient;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoaderLocalEZP {
    /**
     * Single shared instance, created lazily inside getInstent under both the class monitor and
     * the object lock.
     */
    private static LoaderLocalEZP loaderLocalEZP=null;
    private String TAG=LoaderLocalEZP.class.getName();
    private static Object object=new Object();

    /**
     * Computed once when the class loads. The targets/ and ezps/ subfolders and the JSON file are
     * all built from it, but only this root folder is ever created here.
     */
    private static String  mArResFilePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/garretix-local-scan-resouce";
    private static String mArTagetsFilePath=mArResFilePath+"/targets/";
    private static String mArEzpsFilePath=mArResFilePath+"/ezps/";
    private static String mArJsonFilePath=mArResFilePath+"/localBinding.json";
    /**
     * Only the call that creates the instance runs mkdirs, and its result is ignored. Later calls
     * return the same instance without checking the folder again.
     */
    public static synchronized LoaderLocalEZP getInstent(){
        synchronized (object) {
            if (loaderLocalEZP == null) {
                loaderLocalEZP = new LoaderLocalEZP();
                File file = new File(mArResFilePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
            return loaderLocalEZP;
        }

    }

    public  String getArEzpsFilePath(){
        return mArEzpsFilePath;
    }
    public String getArTagetsFilePath(){
        return mArTagetsFilePath;
    }


    public LoaderResouceLisener loaderResouceLisener;
    public  interface LoaderResouceLisener{
        public void loader(String target,String contentName);
    }

    /**
     * If the file is missing, the method logs and returns without calling the listener. Otherwise
     * it expects a top-level object whose "arBindings" array holds objects with string
     * "contentName" and "target". Any parse or cast error ends the loop at that element, so
     * callbacks already made for earlier elements stand and the exception is only printed. A null
     * listener is allowed, and entries are still logged.
     */
    public void loaderAllTargets(LoaderResouceLisener lisener){
        File arjsonFile=new File(mArJsonFilePath);
        if(!arjsonFile.exists()){
            Log.e(TAG,"json文件不存在");
            return ;
        }
        BufferedReader reader = null;
        try {
            StringBuilder sb=new StringBuilder();
            reader=new BufferedReader(new FileReader(mArJsonFilePath));
            String str=null;
            // Line breaks are dropped while joining, which JSON tolerates because they are not
            // needed between tokens.
            while((str=reader.readLine())!=null){
                sb.append(str);
            }
            String jsonStr=sb.toString();
            JSONObject json=new JSONObject(jsonStr);
            JSONArray arr=json.getJSONArray("arBindings");
            for(int i=0;i<arr.length();i++){
                JSONObject object= (JSONObject) arr.get(i);
              String contentName= (String) object.get("contentName");
              String target= (String) object.get("target");
                if(lisener!=null){
                    lisener.loader(target,contentName);
                }
                Log.e(TAG,contentName+"---"+target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // Closing in finally releases the file even when parsing throws partway through.
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
