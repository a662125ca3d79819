/*
 * Wires a MessageHeadAdapter.VH holder to its title text and clickable frame, and clears both
 * references on unbind.
 */
package com.iflytek.aisched.ui.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;

public class MessageHeadAdapter$VH_ViewBinding implements Unbinder {
  private MessageHeadAdapter.VH target;

  public MessageHeadAdapter$VH_ViewBinding(MessageHeadAdapter.VH target, View source) {
    this.target = target;

    // Both lookups throw when the id is missing or the view has another type.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.frameLayout = Utils.findRequiredViewAsType(source, R.id.fram_view, "field 'frameLayout'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    MessageHeadAdapter.VH target = this.target;
    // target is cleared before the fields are nulled, so a second unbind call fails here and does
    // not pass silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.frameLayout = null;
  }
}
