/*
 * Butter Knife binder that sets FragmentSchedList's list, empty layout and tip text from the
 * inflated view, throwing if an id is missing or has the wrong type. unbind nulls the three fields
 * and the stored target.
 */
package com.iflytek.aisched.ui;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;

public class FragmentSchedList_ViewBinding implements Unbinder {
  private FragmentSchedList target;

  public FragmentSchedList_ViewBinding(FragmentSchedList target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_list, "field 'recyclerView'", RecyclerView.class);
    target.layEmpty = Utils.findRequiredViewAsType(source, R.id.lay_empty, "field 'layEmpty'", ConstraintLayout.class);
    target.tvEmptyTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tvEmptyTip'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentSchedList target = this.target;
    // The first call clears target, so a second unbind always throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.layEmpty = null;
    target.tvEmptyTip = null;
  }
}
