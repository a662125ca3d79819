/*
 * Checks files on disk before use. isFileMd5Matching accepts a path only if it is usable, and,
 * when an expected hash is given, only if that hash equals the lowercase hex MD5 of the whole
 * file. On a mismatch it deletes the file.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileUtil {
    private static String computeFileMd5(File file) {
        if (!file.exists()) return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Maps the whole file read-only so the digest reads it as one buffer; any failure here
            // is caught and yields null.
            MappedByteBuffer buffer = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer);
            byte[] bytes = md.digest();
            StringBuffer digestBuffer = new StringBuffer("");
            for (int offset = 0; offset < bytes.length; offset++) {
                int i = bytes[offset];
                // Turns the signed byte into 0 to 255 and pads it to two hex digits, so byte -1
                // becomes ff and byte 10 becomes 0a, giving 32 characters in all.
                if (i < 0) i += 256;
                if (i < 16) digestBuffer.append("0");
                digestBuffer.append(Integer.toHexString(i));
            }

            return digestBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void deleteFile(String path) { // 删除文件
        File file = new File(path);
        file.delete();
    }

    public static boolean parentDirExists(int userId, String path) {
        // The path must contain File.separator, because this substring runs outside the try. For a
        // path like /a the parent is empty and the method returns false.
        String parent = path.substring(0, path.lastIndexOf(File.separator));
        try {
            if (TextUtils.isEmpty(parent)) return false;
            File parentFile = new File(parent);
            if (parentFile != null) {
                if (!parentFile.exists()) return false;
                return true;
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isFileMd5Matching(String md5, String filePath) {

        if (!isFileUsable(filePath)) return false;
        // An empty expected hash accepts any usable file without hashing it.
        if (TextUtils.isEmpty(md5)) return true;
        String fileMd5 = computeFileMd5(new File(filePath));
        if (md5.equals(fileMd5)) return true;
        // A mismatch deletes the file before returning false, and this includes a null hash from a
        // failed read.
        deleteFile(filePath);
        return false;
    }

    public static boolean isFileUsable(String path) {
        if (path == null) return false;
        try {
            File file = new File(path);
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] fileList = file.listFiles();
                    // A directory counts only when it has at least one entry. A null listing
                    // throws here, is caught, and gives false.
                    return fileList.length > 0;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
