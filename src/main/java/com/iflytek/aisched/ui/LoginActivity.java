/*
 * Logs in with a phone number and an SMS verification code. Send-code calls
 * ApiService.sendVerifyCode; on success a countdown runs on the shared handler and keeps the
 * button disabled until it reaches zero. Login calls ApiService.loginByMobile, saves the result
 * through UserSession.login and closes the screen 300 ms later. The countdown and the delayed
 * finish share one handler, which onDestroy clears.
 */
package com.iflytek.aisched.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.bean.LoginBean;
import com.iflytek.aisched.ui.bean.VerifyCodeBean;

import unnamed.ApiResult;
import unnamed.BaseRequest;
import unnamed.ApiService;
import unnamed.JsonCallback;
import unnamed.TrackedActivity;
import unnamed.ToastUtil;
import unnamed.UserSession;

public class LoginActivity extends TrackedActivity {
  @BindView(R.id.et_input_phone) EditText etInputPhone;
  @BindView(R.id.et_input_v_code) EditText etInputVCode;
  @BindView(R.id.btn_send_vcode) Button btnSendVcode;

  /**
   * Steps left before the button is enabled again. The first tick shows "59s"; the sixtieth
   * reaches 0, resets to 60 and shows the resend text, so the next send starts from a full count.
   */
  int countdown = 60;
  Handler handler = new Handler();
  Runnable countdownTask = new Runnable() {
    @Override
    public void run() {
      // The next tick is queued before anything else. The chain stops only when that tick is
      // removed from the handler.
      handler.postDelayed(countdownTask, 950);

      String text = "%ds";
      btnSendVcode.setEnabled(false);
      if (--countdown == 0) {
        // Removes only the tick just queued, so a pending finishDelayed still runs.
        handler.removeCallbacks(countdownTask);
        countdown = 60;
        text = "重新发送";
        btnSendVcode.setEnabled(true);
      }
      // The resend text has no %d, so the count argument is ignored there; with "%ds" a count of
      // 42 shows "42s".
      btnSendVcode.setText(String.format(text, countdown));
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    ButterKnife.bind(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Drops every pending countdown tick and any delayed finish, so none of them touch views after
    // destroy.
    handler.removeCallbacksAndMessages(null);
  }

  @OnClick({R.id.bar_btn_back, R.id.btn_send_vcode, R.id.btn_login})
  public void onViewClicked(View view) {
    String inputPhone = etInputPhone.getText().toString();
    switch (view.getId()) {
      case R.id.bar_btn_back:
        finish();
        break;
      case R.id.btn_send_vcode:
        if (!TextUtils.isEmpty(inputPhone)) {
          // Disabled while the request runs so repeated taps don't send again. The onError and
          // showError paths enable it again; on success the countdown keeps it off.
          btnSendVcode.setEnabled(false);

          ApiService.sendVerifyCode(inputPhone, this, new JsonCallback<VerifyCodeBean>() {
            @Override
            public Class<VerifyCodeBean> getBeanClass() {
              return VerifyCodeBean.class;
            }

            @Override
            public void onSuccess(VerifyCodeBean data) {
              ToastUtil.showToast("验证码已发送");

              etInputVCode.requestFocus();

              startCountdown();
            }

            @Override
            public void onError(ApiResult<VerifyCodeBean> data) {
              super.onError(data);
              btnSendVcode.setEnabled(true);
            }

            @Override
            public void showError(VerifyCodeBean data) {
              btnSendVcode.setEnabled(true);
              ToastUtil.showToast(data.desc);
            }
          });
        } else {
          ToastUtil.showToast("请输入正确的手机号");
        }
        break;
      case R.id.btn_login:
        if (TextUtils.isEmpty(inputPhone)) {
          ToastUtil.showToast("请输入正确的手机号");
        } else {
          String inputVCode = etInputVCode.getText().toString();
          // Checks the same text already read into inputVCode.
          if (TextUtils.isEmpty(etInputVCode.getText().toString())) {
            ToastUtil.showToast("请输入验证码");
          } else {
            ApiService.loginByMobile(inputPhone, inputVCode, this, new JsonCallback<LoginBean>() {
              @Override
              public Class<LoginBean> getBeanClass() {
                return LoginBean.class;
              }

              @Override
              public void onStart(BaseRequest<LoginBean, ? extends BaseRequest> request) {
                super.onStart(request);

                // view is the login button here; it stays disabled from onStart until onFinish, so
                // only one login request runs at a time.
                view.setEnabled(false);
              }

              @Override
              public void onSuccess(LoginBean data) {
                ToastUtil.showToast("登录成功");
                UserSession.login(LoginActivity.this, data.data);
                finishDelayed();
              }

              @Override
              public void onFinish() {
                super.onFinish();

                view.setEnabled(true);
              }

              @Override
              public void onError(ApiResult<LoginBean> data) {
                super.onError(data);
              }

              @Override
              public void showError(LoginBean data) {
                ToastUtil.showToast(data.desc);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Posted on the shared handler, so onDestroy cancels it if the activity goes away within the 300
   * ms.
   */
  private void finishDelayed() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    }, 300L);
  }

  private void startCountdown() {
    // The first tick runs at once and each tick then queues the next one.
    handler.post(countdownTask);
  }
}
