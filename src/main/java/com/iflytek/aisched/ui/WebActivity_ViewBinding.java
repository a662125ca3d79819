/*
 * Binds the title, web layout and right tab container of a WebActivity by id, and routes
 * back-button clicks to onViewClicked through a DebouncingOnClickListener, which ignores rapid
 * repeat clicks. unbind clears those fields and the listener and may run only once, since a second
 * call throws IllegalStateException.
 */
package com.iflytek.aisched.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.view.WebViewLayout;

public class WebActivity_ViewBinding implements Unbinder {

    private WebActivity target;

    /**
     * Kept so unbind can detach the click listener it set.
     */
    private View backButton;

    public WebActivity_ViewBinding(WebActivity target, View view) {
        this.target = target;

        target.tvBarTitle = Utils.findRequiredViewAsType(view, R.id.bar_tv_title, "field 'tvBarTitle'", TextView.class);
        target.mWebViewLayout = Utils.findRequiredViewAsType(view, R.id.webview, "field 'mWebViewLayout'", WebViewLayout.class);
        target.llTabRight = Utils.findRequiredViewAsType(view, R.id.ll_tab_right, "field 'llTabRight'", LinearLayout.class);

        backButton = Utils.findRequiredView(view, R.id.bar_btn_back, "method 'onViewClicked'");
        backButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        WebActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvBarTitle = null;
        target.mWebViewLayout = null;
        target.llTabRight = null;

        backButton.setOnClickListener(null);
        backButton = null;
    }
}
