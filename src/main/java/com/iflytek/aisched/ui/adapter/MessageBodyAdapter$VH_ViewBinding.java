/*
 * Wires a MessageBodyAdapter.VH holder to its row views and later releases them. The constructor
 * finds the title, subtitle, tip and icon views under the given root and stores them in the
 * holder's public fields. unbind sets those fields back to null and may be called only once.
 */
package com.iflytek.aisched.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;

public class MessageBodyAdapter$VH_ViewBinding implements Unbinder {
  private MessageBodyAdapter.VH target;

  public MessageBodyAdapter$VH_ViewBinding(MessageBodyAdapter.VH target, View source) {
    this.target = target;

    // Each lookup throws when the id is absent or the view has another type, so a row layout
    // missing any of these four ids cannot be bound.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
    target.tvTip1 = Utils.findRequiredViewAsType(source, R.id.tv_tip1, "field 'tvTip1'", TextView.class);
    target.ivType = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivType'", ImageView.class);
  }

  @Override
  public void unbind() {
    MessageBodyAdapter.VH target = this.target;
    // target is cleared before the fields, so a second unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvSubTitle = null;
    target.tvTip1 = null;
    target.ivType = null;
  }
}
