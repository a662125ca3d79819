package com.iflytek.aisched.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;

/**
 * Binds TabMine's twelve views and five click views. Every click goes to onViewClicked, which
 * switches on the view id, so an id bound here needs a case there or its click does nothing.
 */
public class TabMine_ViewBinding implements Unbinder {
  private TabMine target;

  /**
   * Kept so unbind can detach each listener after the target's fields are nulled.
   */
  private View viewBtnSetting;

  private View viewBtnBuyTicket;

  private View viewBtnChangeUser;

  private View viewBtnLogin;

  private View viewBtnBuyTicketNologin;

  public TabMine_ViewBinding(final TabMine target, View source) {
    this.target = target;

    View view;
    // These three are bound as plain View, so any view type works in the layout; TabMine only
    // toggles their visibility.
    target.cvHasTicket = Utils.findRequiredView(source, R.id.cv_has_ticket, "field 'cvHasTicket'");
    target.layNoTicket = Utils.findRequiredView(source, R.id.lay_no_ticket, "field 'layNoTicket'");
    target.layNoLogin = Utils.findRequiredView(source, R.id.lay_no_login, "field 'layNoLogin'");
    // The refresh_layout id is bound as a ScrollView, and the cast fails if the layout changes
    // that view's type.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'scrollView'", ScrollView.class);
    target.tvTikType = Utils.findRequiredViewAsType(source, R.id.tv_tik_type, "field 'tvTikType'", TextView.class);
    target.tvTikName = Utils.findRequiredViewAsType(source, R.id.tv_tik_name, "field 'tvTikName'", TextView.class);
    target.ivQrcode = Utils.findRequiredViewAsType(source, R.id.ic_qrcode, "field 'ivQrcode'", ImageView.class);
    target.tvQrcodeTip = Utils.findRequiredViewAsType(source, R.id.tv_qrcode_tip, "field 'tvQrcodeTip'", TextView.class);
    target.tvOrderNum = Utils.findRequiredViewAsType(source, R.id.tv_order_num, "field 'tvOrderNum'", TextView.class);
    target.tvBuyDate = Utils.findRequiredViewAsType(source, R.id.tv_buy_date, "field 'tvBuyDate'", TextView.class);
    target.tvPhone = Utils.findRequiredViewAsType(source, R.id.tv_phone, "field 'tvPhone'", TextView.class);
    target.tvNikeName = Utils.findRequiredViewAsType(source, R.id.tv_nike_name, "field 'tvNikeName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_setting, "method 'onViewClicked'");
    viewBtnSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_buy_ticket, "method 'onViewClicked'");
    viewBtnBuyTicket = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_change_user, "method 'onViewClicked'");
    viewBtnChangeUser = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_login, "method 'onViewClicked'");
    viewBtnLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_buy_ticket_nologin, "method 'onViewClicked'");
    viewBtnBuyTicketNologin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    TabMine target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cvHasTicket = null;
    target.layNoTicket = null;
    target.layNoLogin = null;
    target.scrollView = null;
    target.tvTikType = null;
    target.tvTikName = null;
    target.ivQrcode = null;
    target.tvQrcodeTip = null;
    target.tvOrderNum = null;
    target.tvBuyDate = null;
    target.tvPhone = null;
    target.tvNikeName = null;

    // Each listener captures the final target, so clearing them stops the views from keeping the
    // fragment reachable.
    viewBtnSetting.setOnClickListener(null);
    viewBtnSetting = null;
    viewBtnBuyTicket.setOnClickListener(null);
    viewBtnBuyTicket = null;
    viewBtnChangeUser.setOnClickListener(null);
    viewBtnChangeUser = null;
    viewBtnLogin.setOnClickListener(null);
    viewBtnLogin = null;
    viewBtnBuyTicketNologin.setOnClickListener(null);
    viewBtnBuyTicketNologin = null;
  }
}
