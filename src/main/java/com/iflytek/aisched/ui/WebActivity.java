/*
 * Shows a web page in WebViewLayout from the tag_url extra, with a bar title and an optional share
 * button. The title comes from the tag_title extra, and without it the layout's auto title is
 * switched on. tag_share_url enables sharing, and setTitle then shows the share button and, if
 * tag_share_content was empty, builds the shared text from the title and url. Back steps through
 * web history before closing the activity.
 */
package com.iflytek.aisched.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.view.WebViewLayout;

import unnamed.DebugLog;
import unnamed.EventTracker;
import unnamed.TrackedActivity;

public class WebActivity extends TrackedActivity {
        @BindView(R.id.bar_tv_title)
        TextView tvBarTitle;
        @BindView(R.id.webview)
        WebViewLayout mWebViewLayout;
        @BindView(R.id.ll_tab_right)
        public LinearLayout llTabRight;
        private String url;
        private String shareContent;
        private boolean shareEnabled;
        /**
         * Looked up only when sharing is enabled, and setTitle touches it only under the same
         * flag.
         */
        private ImageView shareButton;

        @Override
        public void onBackPressed() {
                // Back is consumed while the web view can still go back.
                if (mWebViewLayout.goBackIfPossible()) {
                        return;
                }
                super.onBackPressed();
        }

        @Override protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_web);
                ButterKnife.bind(this);
                mWebViewLayout.setCanGoBack(true);
                url = getIntent().getStringExtra("tag_url");
                // A missing or empty URL loads nothing.
                if (!TextUtils.isEmpty(url)) {
                        DebugLog.info("tag_1024", "WebActivity loadUrl:" + url);
                        mWebViewLayout.getWebView().loadUrl(url);
                }
                shareEnabled = getIntent().getBooleanExtra("tag_share_url", false);
                shareContent = getIntent().getStringExtra("tag_share_content");
                if (shareEnabled) {
                        shareButton = findViewById(R.id.iv_bar_share);
                        shareButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        try {
                                                DebugLog.info("tag_1024", "click to share content==>"
                                                                + shareContent);
                                                Intent shareIntent = new Intent();
                                                shareIntent.setAction(Intent.ACTION_SEND);
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                                                shareIntent.setType("text/plain");
                                                // The share text doubles as the chooser title.
                                                startActivity(Intent.createChooser(shareIntent,
                                                                shareContent));
                                                // Tracked only after the chooser started without
                                                // throwing; a failure is logged and swallowed.
                                                EventTracker.trackEvent("sc_4");
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                                DebugLog.info("tag_1024",
                                                                "click to share content fail==>"
                                                                                + e.getMessage());
                                        }
                                }
                        });
                }
                String title = getIntent().getStringExtra("tag_title");
                if (!TextUtils.isEmpty(title)) {
                        mWebViewLayout.setAutoTitle(false);
                        // This runs after the share settings are read, so it also shows the share
                        // button and seeds shareContent.
                        setTitle(title);
                } else {
                        mWebViewLayout.setAutoTitle(true);
                }
        }

        @Override protected void onDestroy() {
                super.onDestroy();
                mWebViewLayout.destroyWebView();
        }

        @OnClick(R.id.bar_btn_back)
        public void onViewClicked() {
                finish();
        }

        /**
         * Writes into the bar's TextView. With sharing on it also shows the share button and fills
         * shareContent only while it is empty, so the first title wins and later titles leave it
         * alone. Example: title Agenda and url u give the text Agenda, a newline, then u.
         */
        @Override public void setTitle(CharSequence title) {
                tvBarTitle.setText(title);
                if (shareEnabled) {
                        shareButton.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(shareContent)) {
                                shareContent = title.toString() + '\n' + url;
                        }
                }
        }
}
