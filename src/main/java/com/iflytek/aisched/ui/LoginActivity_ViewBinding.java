/*
 * Butter Knife binder for LoginActivity. It sets the two input fields and the send button, then
 * routes clicks on the send, login and back views to onViewClicked through debouncing listeners.
 * The clickable views are kept in fields so unbind can detach their listeners and drop them; a
 * second unbind throws because target is already null.
 */
package com.iflytek.aisched.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View sendVcodeView;
  private View loginView;
  private View backView;

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.etInputPhone = Utils.findRequiredViewAsType(source, R.id.et_input_phone, "field 'etInputPhone'", EditText.class);
    target.etInputVCode = Utils.findRequiredViewAsType(source, R.id.et_input_v_code, "field 'etInputVCode'", EditText.class);
    // One lookup serves both the btnSendVcode field and its click handler, which is why the error
    // text names both.
    View view = Utils.findRequiredView(source, R.id.btn_send_vcode, "field 'btnSendVcode' and method 'onViewClicked'");
    target.btnSendVcode = Utils.castView(view, R.id.btn_send_vcode, "field 'btnSendVcode'", Button.class);
    sendVcodeView = view;
    // Butter Knife's debouncing listener ignores a second click that arrives before the main
    // thread runs its next posted task, so a double tap calls onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // Login and back have no field on the activity, so the view is only looked up, not cast.
    loginView = Utils.findRequiredView(source, R.id.btn_login, "method 'onViewClicked'");
    loginView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    backView = Utils.findRequiredView(source, R.id.bar_btn_back, "method 'onViewClicked'");
    backView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etInputPhone = null;
    target.etInputVCode = null;
    target.btnSendVcode = null;

    // Listeners are removed before the references are dropped, so later clicks no longer reach the
    // released activity.
    sendVcodeView.setOnClickListener(null);
    sendVcodeView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
