/*
 * Makes real ApiService calls against the stub server and records, in the shared events list, each
 * JsonCallback hook that a Recorder sees. Recorder returns its stored bean class from
 * getBeanClass. It calls the parent's showError and onError before recording, so the toasts those
 * show can be checked through ShadowToast. finished() waits for a call's "finish", hands back what
 * was recorded and empties the list, letting one test check several calls in turn.
 */
package unnamed;

import com.iflytek.aisched.ui.bean.RespBean;
import com.iflytek.aisched.ui.bean.SchedBean;
import com.iflytek.aisched.ui.bean.VerifyCodeBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Settings;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/**
 * JsonCallback's routing: success code to onSuccess, another code to showError(T) (the server's
 * desc), a failed request or an unparsable body to onError (a toast); onStart first, onFinish last.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonCallbackTest {
    StubServer server;
    /**
     * Shared by every Recorder, since they are inner classes; finished() empties it after each
     * call.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        // Points the app's server settings at this stub before any ApiService call in the test.
        Settings.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    class Recorder<T extends RespBean> extends JsonCallback<T> {
        final Class<T> type;

        Recorder(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getBeanClass() {
            return type;
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onSuccess(T data) {
            events.add("success " + data.getClass().getSimpleName());
        }

        @Override
        public void showError(T data) {
            // Calling the parent first keeps its toast of the server's desc, which the test then
            // checks.
            super.showError(data);
            events.add("showError " + data.code);
        }

        @Override
        public void onError(ApiResult<T> result) {
            // The parent shows the toast first. In the test, "onError 200" means an answer with
            // status 200 whose body could not be used, and "onError 0" comes from a stopped
            // server.
            super.onError(result);
            events.add("onError " + result.code);
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    }

    List<String> finished() throws Exception {
        ApiJobsTest.await("the call", () -> events.contains("finish"));
        // Copies before clearing, so the returned list is not emptied along with events.
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    @Test
    public void routesBodiesByCodeAndFailuresToOnError() throws Exception {
        // ApiService signs its requests, so the stub answers getSchedule with code 0 and the
        // schedule data rather than with the bad-sign refusal.
        ApiService.getSchedule(this, new Recorder<>(SchedBean.class));
        assertEquals("[start, success SchedBean, finish]", finished().toString());

        // "12" is not 11 digits, so the stub answers code 10003 with the desc "请输入正确的手机号"; the
        // toast check below shows that showError displayed that desc.
        ApiService.sendVerifyCode("12", this, new Recorder<>(VerifyCodeBean.class));
        assertEquals("[start, showError 10003, finish]", finished().toString());
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        // The trailing ? makes anything added after this base part of the query, so the request's
        // path is files/tip.html. The stub serves that HTML page with status 200, and its body
        // does not parse as the bean.
        ApiService.setBaseUrl(server.baseUrl() + "/api/files/tip.html?");
        ApiService.getSchedule(this, new Recorder<>(SchedBean.class));
        assertEquals("[start, onError 200, finish]", finished().toString());

        server.stop();
        // With no server listening, the request itself fails, so onError reports code 0 and the
        // network toast.
        ApiService.getSchedule(this, new Recorder<>(SchedBean.class));
        assertEquals("[start, onError 0, finish]", finished().toString());
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
    }
}
