package com.iflytek.aisched.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;

/**
 * Binds SettingActivity's views and sends four clicks to its one onViewClicked, which must tell
 * them apart by view id. unbind() undoes both the fields and the listeners.
 */
public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  /**
   * Each click view is also kept here so unbind can still detach its listener after the target's
   * fields are nulled.
   */
  private View viewBtnLogout;

  private View viewPrivacyPolicy;

  private View viewUserPolicy;

  private View viewBarBtnBack;

  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    target.llRecommend = Utils.findRequiredViewAsType(source, R.id.ll_recommend, "field 'llRecommend'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_logout, "field 'btnLogout' and method 'onViewClicked'");
    target.btnLogout = view;
    viewBtnLogout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tv2 = Utils.findRequiredViewAsType(source, R.id.tv_2, "field 'tv2'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_privacy_Policy, "field 'tvPrivacyPolicy' and method 'onViewClicked'");
    // The raw View keeps the listener; the target field gets the TextView cast, which fails if the
    // layout gives this id another type.
    target.tvPrivacyPolicy = Utils.castView(view, R.id.tv_privacy_Policy, "field 'tvPrivacyPolicy'", TextView.class);
    viewPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_user_Policy, "field 'tvUserPolicy' and method 'onViewClicked'");
    target.tvUserPolicy = Utils.castView(view, R.id.tv_user_Policy, "field 'tvUserPolicy'", TextView.class);
    viewUserPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The back button has no field on the target; only this binding holds a reference to it.
    view = Utils.findRequiredView(source, R.id.bar_btn_back, "method 'onViewClicked'");
    viewBarBtnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llRecommend = null;
    target.btnLogout = null;
    target.tv2 = null;
    target.tvPrivacyPolicy = null;
    target.tvUserPolicy = null;

    // Each listener captures the final target, so clearing them stops these views from keeping the
    // activity reachable.
    viewBtnLogout.setOnClickListener(null);
    viewBtnLogout = null;
    viewPrivacyPolicy.setOnClickListener(null);
    viewPrivacyPolicy = null;
    viewUserPolicy.setOnClickListener(null);
    viewUserPolicy = null;
    viewBarBtnBack.setOnClickListener(null);
    viewBarBtnBack = null;
  }
}
