/*
 * Hashes strings to MD5 hex and turns a parameter map into a key=value query string with sorted
 * keys, optionally URL-encoding the values.
 */
package unnamed;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

public class SignUtil {

    /**
     * 生成32位md5码
     */

    public static String md5Hex(String toEncrypt, int bit) {
        String digestResult = null;
        try {

            digestResult = new String();

            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes alike only
            // where that charset matches.
            digest.update(toEncrypt.getBytes());

            byte[] b = digest.digest();

            // 字节数组转换为16进制字符串

            StringBuffer digestBuffer = new StringBuffer("");
            int i;

            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0) i += 256;
                if (i < 16) digestBuffer.append("0");
                digestBuffer.append(Integer.toHexString(i));
            }

            digestResult = digestBuffer.toString();
            // bit 1 returns the first 16 of the 32 hex characters, and any other value returns all
            // 32. If hashing fails, the empty string set above is returned.
            if (bit == 1)
                return digestResult.substring(0, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digestResult;

    }

    /**
     * 请求参数排序并且按照签名规则生成签名字符串
     */
    public static String buildQueryString(Map<String, Object> params, boolean encode) throws UnsupportedEncodingException {
        Object[] requestKeys = params.keySet().toArray();
        // Keys are sorted in natural order, so the output does not depend on the map's iteration
        // order.
        Arrays.sort(requestKeys);
        StringBuffer paramBuffer = new StringBuffer();
        boolean firstKey = true;
        for (Object key : requestKeys) {
            Object o = params.get(key);
            // Pairs with a null key, a null value or empty text are skipped, and firstKey puts &
            // only between pairs that are written. For example, {b=2, a=1, c=""} gives a=1&b=2.
            if (key == null || o == null || TextUtils.isEmpty(o.toString())) {
                continue;
            } else if (firstKey) {
                firstKey = false;
            } else {
                paramBuffer.append("&");
            }
            paramBuffer.append(key);
            paramBuffer.append("=");
            String value = "";
            if (o != null) {
                value = o.toString();
            }
            // Only values are encoded, using UTF-8 form encoding; keys are appended raw.
            if (encode) {
                value = URLEncoder.encode(value, "UTF-8");
            }
            paramBuffer.append(value);
        }
        return paramBuffer.toString();
    }

}
