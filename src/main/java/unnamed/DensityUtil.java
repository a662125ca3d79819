package unnamed;

import android.content.Context;

import com.iflytek.aisched.MainApplication;

/**
 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
 */
public class DensityUtil {

    /**
     * @param dpValue dp值
     */
    public static int dp2px(float dpValue) {
        Context context = MainApplication.getAppContext();
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to nearest: 10 dp at density 2.75 is 27.5 + 0.5,
        // giving 28 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
