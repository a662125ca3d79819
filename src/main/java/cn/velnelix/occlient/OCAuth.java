/*
 * Signs request parameters: signParam adds the account key and a millisecond timestamp to a sorted
 * map, then hashes every key and value in key order, followed by the secret, with SHA-256 and adds
 * the hex digest as the signature entry.
 */
package cn.velnelix.occlient;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.TreeMap;

public class OCAuth {
    private final String TAG = "GarreTix";
    private final String OCKey = "ocKey";
    private final String Signature = "signature";
    private final String TimeStamp = "timestamp";
    private String key;
    private String secret;

    public OCAuth(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    /**
     * Produces two lowercase hex digits per byte, padding single digits: byte -1 masks to 255 and
     * gives "ff", and byte 10 gives "a", padded to "0a".
     */
    public static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /**
     * TreeMap iteration is in ascending key order, so {b=2, a=1} becomes "a1b2" before the secret
     * is appended.
     */
    private String generateSignature(TreeMap<String, String> paramTreeMap) {
        Set<String> keySet = paramTreeMap.keySet();
        String content = new String();
        for (String key : keySet) {
            content += key + paramTreeMap.get(key);
        }
        // logged before the secret is appended so it never reaches the log
        Log.i(TAG, "content: " + content);
        content += secret;
        return sha256Hex(content);
    }

    private String sha256Hex(String content) {
        byte[] input = content.getBytes(Charset.forName("UTF-8"));
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-256");
            messagedigest.update(input);
            return bytes2Hex(messagedigest.digest());
        } catch (NoSuchAlgorithmException ex) {
            return "";
        }
    }

    public void signParam(TreeMap<String, String> paramTreeMap) {
        String now = String.valueOf(System.currentTimeMillis());
        Log.d(TAG, "time: " + now);
        paramTreeMap.put(OCKey, key);
        paramTreeMap.put(TimeStamp, now);
        // The signature is put only after it is computed, so on a first call it is not part of the
        // signed content.
        paramTreeMap.put(Signature, generateSignature(paramTreeMap));
    }
}
