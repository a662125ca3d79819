/*
 * Shared helper for the client that covers JSON and string conversion, URL query building and file
 * input and output. getInstent lazily creates one instance, and its public fields such as
 * storageDirectory and storageFile act as state shared by every caller. loaderEZP works out the
 * storage directory, either the default under external storage or the one given to
 * setStorageDirectory. It then copies a stream there through copyZipToSDCard and assetsDataToSD
 * and reports the outcome to a listener. saveJSONObjectToFile writes with writeUTF and
 * readFileContentAsString reads with readUTF, so the reader expects files written by the writer.
 * Most failures are caught and logged, and the caller gets null or false.
 */
package cn.velnelix.occlient;

import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCUtil {
    public String TAG = "OCUtil";
    public String EZP_NAME = "environment.ezp";

    public String EZP_DIR_NAME = "/garretix_oc/";
    /**
     * Null until setStorageDirectory or the first loaderEZP call sets it, so getStorageDirectory
     * can return null.
     */
    public String storageDirectory = null;
    /**
     * Replaced on each loaderEZP call, so it holds the most recent target file.
     */
    public File storageFile = null;
    public String supportDirectory = "/sdcard/garretix3d/occlient";
    private static final Object object = new Object();
    private static OCUtil ocUtil;

    /**
     * Creates the instance on first call and returns that same instance afterwards. The method is
     * synchronized on the class and also locks the shared object.
     */
    public static synchronized OCUtil getInstent() {
        synchronized (object) {
            if (ocUtil == null) {
                ocUtil = new OCUtil();
            }
            return ocUtil;
        }
    }

    public String addQueryParamToUrl(Map<String, String> params, String url) {
        String result = new String();
        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            result += key + "=" + params.get(key) + "&";
        }
        return url + "?" + result;
    }

    private boolean pathExists(String filepath) {
        File file = new File(filepath);
        return file.exists();
    }


    /**
     * Any other text, including null, also yields false, because only an exact "1" reaches the
     * true branch.
     */
    public boolean convertToBooleanFromString(String active) {
//        0/1: 0:false 1:true
        if ("1".equals(active)) {
            return true;
        } else if ("0".equals(active)) {
            return false;
        }
        return false;
    }


    /**
     * Throws JSONException when the text is not a JSON array, for example "abc".
     */
    public JSONArray jsonArrayOfStringFromString(String ocKeys) throws JSONException {

        return new JSONArray(ocKeys);
    }

    public boolean copyZipToSDCard(File destFile, InputStream assetsInputStream) {
        return assetsDataToSD(destFile.getAbsolutePath(), assetsInputStream);
    }

    /**
     * Returns null when the file is empty or missing (a missing file reports length 0), too large,
     * or an IOException occurs.
     */
    public byte[] readFileContentAsBytes(String fileFullPath) {
        Log.e("devuser", "fileFullPath-----" + fileFullPath);
        byte[] contentBytes = null;
        try {
            File f = new File(fileFullPath);
            long len = new File(fileFullPath).length();

            // A Java array index is an int, so longer files are rejected through the catch below.
            if (len > Integer.MAX_VALUE) {
                throw new IOException("File " + fileFullPath + " too large, was " + len + " bytes.");
            }

            if (len > 0) {
                // read 'len' bytes from input stream
                contentBytes = new byte[(int) len];

                FileInputStream fis = new FileInputStream(f);

                try {
                    fis.read(contentBytes);
                } finally {
                    fis.close();
                }
                Log.d(TAG, "readFileContentAsBytes Successfully to read out bytes from file " + fileFullPath);
            } else {
                Log.d(TAG, "readFileContentAsBytes " + fileFullPath + " exist! But its length is ZERO!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentBytes;
    }

    /**
     * Expects the layout written by saveJSONObjectToFile: a two-byte length followed by modified
     * UTF-8 text. Returns null when the file is missing, empty or unreadable.
     */
    public String readFileContentAsString(String fileFullPath) {
        if (!pathExists(fileFullPath))
            return null;

        String strContent = null;

        try {
            DataInputStream input = new DataInputStream(new FileInputStream(fileFullPath));

            try {
                long len = new File(fileFullPath).length();

                if (len > Integer.MAX_VALUE) {
                    throw new IOException("File " + fileFullPath + " too large, was " + len + " bytes.");
                }

                if (len > 0) {
                    strContent = input.readUTF();
                    Log.d(TAG, "readFileContentAsString Successfully to read out string from file " + fileFullPath);
                } else {
                    Log.d(TAG, "readFileContentAsString " + fileFullPath + " exist! But its length is ZERO!");
                }
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "readFileContentAsString Fail to read out string from file " + fileFullPath);
        }
        return strContent;
    }

    public void saveJSONObjectToFile(JSONObject jsonObject, String fileFullPath) {
        try {
            // Creating the file first also creates its parent directories, which the temporary
            // file beside it needs.
            touchFile(fileFullPath);

            // Written beside the file and moved over it only when complete, so a failed write
            // leaves the file as it was.
            File tmpFile = new File(fileFullPath + ".tmp");
            DataOutputStream output = new DataOutputStream(new FileOutputStream(tmpFile));

            try {
                // writeUTF rejects text whose modified-UTF-8 form exceeds 65535 bytes. The
                // resulting exception is caught below and only logged.
                output.writeUTF(jsonObject.toString());
            } finally {
                output.close();
            }
            // renameTo reports failure by its return value, so it is turned into an exception to
            // reach the failure log.
            if (!tmpFile.renameTo(new File(fileFullPath))) {
                throw new IOException("cannot move " + tmpFile + " to " + fileFullPath);
            }
            Log.d(TAG, "saveJSONObjectToFile Successfully to write out string to file " + fileFullPath);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "saveJSONObjectToFile Fail to write out string to file " + fileFullPath);
        }
    }

    /**
     * Creates missing parent directories and an empty file only when the file does not exist. An
     * existing file is left untouched. The path must have a parent directory.
     */
    public void touchFile(String fileFullPath) throws IOException {
        File file = new File(fileFullPath);

        if (!file.exists()) {
            file.getParentFile().mkdirs();

            file.createNewFile();
        }
    }

    /**
     * The result of mkdirs is ignored, so a directory that cannot be created goes unreported.
     */
    public void ensureDirectory(String directory) {
        File file = new File(directory);

        file.mkdirs();
    }

    /**
     * storageDirectory always ends with "/", so the file path contains "//". For example, base
     * "/x" gives "/x/garretix_oc//a.ezp". An existing file is overwritten. The listener receives
     * either onSucess with the absolute path or fail.
     */
    public void loaderEZP(String fileName, InputStream inputStream, LoaderEZPLisener lisener) {
        // Falls back to external storage plus EZP_DIR_NAME when no directory was set, giving the
        // same trailing-slash form that setStorageDirectory produces.
        if (storageDirectory == null || storageDirectory.isEmpty()) {
            storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + EZP_DIR_NAME;
            File dir = new File(storageDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        storageFile = new File(storageDirectory + "/" + fileName);
        // Also creates a directory supplied through setStorageDirectory that does not exist yet.
        File dir = new File(storageDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (copyZipToSDCard(storageFile, inputStream)) {
            lisener.onSucess(storageFile.getAbsolutePath());
        } else {
            lisener.fail();
        }
    }

    /**
     * Does nothing for a missing path and ignores whether the delete succeeded.
     */
    public void deleteQuietly(String destFilePath) {
        File destFile = new File(destFilePath);
        if (destFile.exists()) {
            destFile.delete();
        }
    }

    public String getSupportDirectory() {
        return supportDirectory;
    }

    public String getStorageDirectory() {
        return storageDirectory;
    }

    /**
     * Callers pass only the base path, because EZP_DIR_NAME is appended here. For example, "/x"
     * becomes "/x/garretix_oc/".
     */
    public void setStorageDirectory(String storageDirectory) {
        this.storageDirectory = storageDirectory + EZP_DIR_NAME;
    }

    /**
     * Copies the whole stream to the destination file and returns true only if every read and
     * write completes. Both streams are flushed and closed in finally.
     */
    private boolean assetsDataToSD(String destinFile, InputStream assetsInputStream) {
        OutputStream myOutput = null;
        InputStream myInput = null;

        try {
            // the input stream is only closed here once the output file could be opened
            myOutput = new FileOutputStream(destinFile);
            myInput = assetsInputStream;
            // Copies in 4096-byte chunks, and read returns -1 at end of stream to end the loop.
            byte[] buffer = new byte[1024 * 4];
            int length = 0;

            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
            // The finally block still runs before this value is returned, and a close failure
            // there is only logged, so true is still returned.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {

                if (myOutput != null) {
                    myOutput.flush();
                    myOutput.close();
                }
                if (myInput != null) {
                    myInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
