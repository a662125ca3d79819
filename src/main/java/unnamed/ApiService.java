package unnamed;

import android.content.Context;

import com.iflytek.aisched.MainApplication;
import com.iflytek.aisched.ui.bean.AppListBean;
import com.iflytek.aisched.ui.bean.LoginBean;
import com.iflytek.aisched.ui.bean.MsgBean;
import com.iflytek.aisched.ui.bean.RespBean;
import com.iflytek.aisched.ui.bean.SchedBean;
import com.iflytek.aisched.ui.bean.TicketInfoBean;
import com.iflytek.aisched.ui.bean.VerifyCodeBean;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The API calls. Each is a signed form POST to the base URL: the params, with the app's version
 * and channel, the session's uid and token when logged in and a timestamp, are sorted into a
 * query string (SignUtil.buildQueryString, unencoded) whose md5 goes in as "sign".
 */
public class ApiService {
    private static String baseUrl = "http://api.example.invalid/";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void sendVerifyCode(String phone, Object tag, JsonCallback<VerifyCodeBean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", phone);
        post("api/sendVerifyCode", params, CachePolicy.NO_CACHE, tag, callback);
    }

    public static void loginByMobile(String phone, String code, Object tag, JsonCallback<LoginBean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("code", code);
        post("api/loginByMobile", params, CachePolicy.NO_CACHE, tag, callback);
    }

    public static void getAppList(Object tag, JsonCallback<AppListBean> callback) {
        post("api/getAppList", new HashMap<String, Object>(), CachePolicy.REQUEST_FAILED_READ_CACHE, tag, callback);
    }

    public static void getMessages(Object tag, JsonCallback<MsgBean> callback) {
        post("api/getMessages", new HashMap<String, Object>(), CachePolicy.NO_CACHE, tag, callback);
    }

    public static void checkOrder(Object tag, JsonCallback<TicketInfoBean> callback) {
        post("api/checkOrder", new HashMap<String, Object>(), CachePolicy.NO_CACHE, tag, callback);
    }

    /**
     * TabSched keeps its own copy of the last body, so this reads no cache.
     */
    public static void getSchedule(Object tag, JsonCallback<SchedBean> callback) {
        post("api/getSchedule", new HashMap<String, Object>(), CachePolicy.DEFAULT, tag, callback);
    }

    private static <T extends RespBean> void post(String path, Map<String, Object> params, CachePolicy cacheMode,
                                                  Object tag, JsonCallback<T> callback) {
        Context context = MainApplication.getAppContext();
        AppInfo appInfo = AppInfo.getInstance(context);
        params.put("version", appInfo.getVersionName());
        params.put("channel", appInfo.getChannelId(context));
        if (UserSession.isLoggedIn()) {
            params.put("uid", UserSession.getUser().uid);
            params.put("token", UserSession.getUser().token);
        }
        params.put("timestamp", System.currentTimeMillis());
        try {
            params.put("sign", SignUtil.md5Hex(SignUtil.buildQueryString(params, false), 0));
        } catch (UnsupportedEncodingException e) {
            // only thrown when encoding, which this does not ask for
        }
        BaseRequest<T, BaseRequest> request = new BaseRequest<T, BaseRequest>(baseUrl + path)
                .tag(tag).params(params).cacheMode(cacheMode);
        new CachedCall<>(request).enqueue(callback);
    }
}
