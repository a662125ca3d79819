package com.iflytek.aisched.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;

/**
 * Binds TabMessage's five views. There are no click listeners, so unbind only nulls the fields.
 */
public class TabMessage_ViewBinding implements Unbinder {
  private TabMessage target;

  public TabMessage_ViewBinding(TabMessage target, View source) {
    this.target = target;

    target.ryListHead = Utils.findRequiredViewAsType(source, R.id.ry_list_head, "field 'ryListHead'", RecyclerView.class);
    target.ryListBody = Utils.findRequiredViewAsType(source, R.id.ry_list_body, "field 'ryListBody'", RecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.sw_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.llEmptyMsg = Utils.findRequiredViewAsType(source, R.id.ll_empty_msg, "field 'llEmptyMsg'", LinearLayout.class);
    target.tvTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tvTip'", TextView.class);
  }

  @Override
  public void unbind() {
    TabMessage target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so any later call hits the check above.
    this.target = null;

    target.ryListHead = null;
    target.ryListBody = null;
    target.refreshLayout = null;
    target.llEmptyMsg = null;
    target.tvTip = null;
  }
}
