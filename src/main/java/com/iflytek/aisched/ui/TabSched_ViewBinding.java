/*
 * Finds the five views of a TabSched layout by id and stores them in its fields;
 * findRequiredViewAsType fails when a view is missing or of another type. unbind clears the same
 * fields and may run only once, since a second call throws IllegalStateException.
 */
package com.iflytek.aisched.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.view.VpSwipeRefreshLayout;

public class TabSched_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind, which is how a repeated unbind is detected.
     */
    private TabSched target;

    public TabSched_ViewBinding(TabSched target, View view) {
        this.target = target;

        target.tvBarTitle = Utils.findRequiredViewAsType(view, R.id.bar_tv_title, "field 'tvBarTitle'", TextView.class);
        target.mTabLayout = Utils.findRequiredViewAsType(view, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mRefreshLayout = Utils.findRequiredViewAsType(view, R.id.refresh_layout, "field 'mRefreshLayout'", VpSwipeRefreshLayout.class);
        target.mSwitchTop = Utils.findRequiredViewAsType(view, R.id.switch_top, "field 'mSwitchTop'", SwitchCompat.class);
        target.mViewPager = Utils.findRequiredViewAsType(view, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        TabSched target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields, so the binding is already marked as used.
        this.target = null;

        target.tvBarTitle = null;
        target.mTabLayout = null;
        target.mRefreshLayout = null;
        target.mSwitchTop = null;
        target.mViewPager = null;
    }
}
