package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import cn.velnelix.sightp.garretix30.permission.PermissionDenied;
import cn.velnelix.sightp.garretix30.permission.PermissionPermanentDenied;
import cn.velnelix.sightp.garretix30.permission.PermissionSucceed;

/**
 * Runtime permissions: check, request, and hand the result to the method of the requesting object
 * that is annotated with @PermissionSucceed, @PermissionDenied or @PermissionPermanentDenied for
 * the same requestCode.
 */
public class PermissionUtil {

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    /**
     * The answer reaches the activity's onRequestPermissionsResult, which passes it to
     * onRequestPermissionsResult below when it uses the annotations.
     */
    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * All granted runs @PermissionSucceed. A denial runs @PermissionPermanentDenied when the user
     * chose not to be asked again (no rationale may be shown any more), else @PermissionDenied.
     * An empty result, as when the request is cancelled, counts as a denial.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        boolean permanent = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    permanent = true;
                }
            }
        }
        if (granted) {
            invoke(activity, PermissionSucceed.class, requestCode);
        } else if (permanent) {
            invoke(activity, PermissionPermanentDenied.class, requestCode);
        } else {
            invoke(activity, PermissionDenied.class, requestCode);
        }
    }

    private static void invoke(Object target, Class<? extends Annotation> type, int requestCode) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            Annotation annotation = method.getAnnotation(type);
            if (annotation == null || requestCode(annotation) != requestCode) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(target);
            } catch (Exception e) {
                throw new RuntimeException("cannot run " + method.getName(), e);
            }
        }
    }

    private static int requestCode(Annotation annotation) {
        if (annotation instanceof PermissionSucceed) {
            return ((PermissionSucceed) annotation).requestCode();
        } else if (annotation instanceof PermissionDenied) {
            return ((PermissionDenied) annotation).requestCode();
        }
        return ((PermissionPermanentDenied) annotation).requestCode();
    }
}
