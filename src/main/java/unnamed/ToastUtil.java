/*
 * Shows a toast through the application context, short by default. Toast needs a thread with a
 * Looper, so callers normally run on the main thread.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.iflytek.aisched.MainApplication;

public class ToastUtil {

    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public static void showToast(String message, int duration) {
        Context context = MainApplication.getAppContext();
        Toast.makeText(context, message, duration).show();
    }
}
