/*
 * Reports free RAM and the free space on a path, both in bytes, and whether external storage is
 * mounted read-write, together with its root path.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    public static long getAvailableStorage(String path) {
        StatFs fs = new StatFs(path);
        long block = fs.getBlockSize();
        long available = fs.getAvailableBlocks();
        // Four blocks are held back. With 4096-byte blocks and 1000 available the result is 996 ×
        // 4096 = 4,079,616, and fewer than four free blocks give a negative value.
        long reserved = 4;
        return (available - reserved) * block;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getExternalStoragePath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
