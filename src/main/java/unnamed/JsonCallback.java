package unnamed;

import com.google.gson.Gson;
import com.iflytek.aisched.ui.bean.RespBean;

import java.io.IOException;

import okhttp3.Response;

/**
 * Parses the body with Gson into getBeanClass() and routes it: onSuccess when its code is
 * CODE_SUCCESS, showError(T) otherwise, onError on a network or parse failure; onFinish last. All
 * but parseResponse/convertResponse run on the main thread.
 */
public abstract class JsonCallback<T extends RespBean> implements Callback<T> {
    public static final int CODE_SUCCESS = 0;

    public abstract Class<T> getBeanClass();

    public void onStart() {
    }

    /**
     * The start hook: runs once before the request goes out.
     */
    @Override
    public void onStart(BaseRequest<T, ? extends BaseRequest> request) {
        onStart();
    }

    public RespBean parseResponse(Response response) throws IOException {
        return new Gson().fromJson(response.body().string(), getBeanClass());
    }

    @Override
    public Object convertResponse(Response response) throws IOException {
        return parseResponse(response);
    }

    @Override
    public void onResult(ApiResult<T> result) {
        if (result.body.code == CODE_SUCCESS) {
            onSuccess(result.body);
        } else {
            showError(result.body);
        }
    }

    public void onSuccess(T data) {
    }

    /**
     * The server answered with an error code: its desc is shown.
     */
    public void showError(T data) {
        ToastUtil.showToast(data.desc);
    }

    @Override
    public void onError(ApiResult<T> result) {
        showError(result);
    }

    public void showError(ApiResult<T> result) {
        DebugLog.error("api", "request failed, http " + result.code, result.exception);
        ToastUtil.showToast(result.code > 0 ? "服务器异常(" + result.code + ")" : "网络异常，请稍后重试");
    }

    @Override
    public void onFinish() {
    }
}
