/*
 * Settings screen with policy links, logout and a list of recommended apps. onCreate binds the
 * views, shows logout only for a logged-in user and requests the app list; on success
 * showRecommendApps inflates one row per app into llRecommend, with separators between rows. Back,
 * the two policy texts and logout all go through onViewClicked. onActivityResult handles request
 * code 101 by warning when the storage write permission is still missing.
 */
package com.iflytek.aisched.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.bean.AppListBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ApiService;
import unnamed.JsonCallback;
import unnamed.TrackedActivity;
import unnamed.SystemUtil;
import unnamed.EventTracker;
import unnamed.ToastUtil;
import unnamed.DensityUtil;
import unnamed.UserSession;

public class SettingActivity extends TrackedActivity {
    @BindView(R.id.tv_privacy_Policy)
    TextView tvPrivacyPolicy;
    @BindView(R.id.tv_2)
    TextView tv2;
    @BindView(R.id.tv_user_Policy)
    TextView tvUserPolicy;
    @BindView(R.id.btn_logout)
    View btnLogout;
    @BindView(R.id.ll_recommend)
    LinearLayout llRecommend;

    /**
     * 16dp in pixels, computed when the activity is constructed. It is used as the side inset of
     * each separator line and as the height of the spacer after the last row.
     */
    int listMargin = DensityUtil.dp2px(16.0F);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);

        if (UserSession.isLoggedIn()) {
            btnLogout.setVisibility(View.VISIBLE);
        }

        loadRecommendApps();
    }

    private void loadRecommendApps() {
        ApiService.getAppList(this, new JsonCallback<AppListBean>() {
            @Override
            public Class<AppListBean> getBeanClass() {
                return AppListBean.class;
            }

            @Override
            public void onSuccess(AppListBean data) {
                // data.data may be null; showRecommendApps returns without adding rows in that
                // case.
                showRecommendApps(data.data);
            }
        });
    }

    private void showRecommendApps(List<AppListBean.AppInfo> data) {
        if (data == null) {
            return;
        }

        for (int i = 0; i < data.size(); i++) {
            AppListBean.AppInfo appInfo = data.get(i);

            // Inflated with a null parent, so the layout_* attributes on the row's root are
            // ignored and addView gives it LinearLayout's default params.
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_item_recommend, null);
            ImageView appIconView = itemView.findViewById(R.id.iv_app_icon);
            TextView appNameView = itemView.findViewById(R.id.tv_title);
            TextView appDescView = itemView.findViewById(R.id.tv_desc);
            TextView btnDownload = itemView.findViewById(R.id.btn_download);

            Glide.with(this).load(appInfo.icon_url).apply(new RequestOptions().placeholder(R.mipmap.ic__empty)).into(appIconView);
            appNameView.setText(appInfo.app_name);
            appDescView.setText(appInfo.desc);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button captures its own appInfo, so it opens the store for that row's
                    // package, with download_url passed along, and tracks "sc_15" with the same
                    // package name.
                    SystemUtil.openMarket(SettingActivity.this, appInfo.pkg_name_android, appInfo.download_url);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pkg_name_android", appInfo.pkg_name_android);
                    EventTracker.trackEvent("sc_15", params);
                }
            });
            llRecommend.addView(itemView);

            View separator = null;
            LinearLayout.LayoutParams layoutParams = null;
            // With three apps, rows 0 and 1 are each followed by a 1px line inset by listMargin on
            // both sides, and row 2 by a 1px-wide, listMargin-tall spacer with no background. An
            // empty list adds nothing.
            if (i != data.size() - 1) {
                separator = new View(this);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                layoutParams.leftMargin = listMargin;
                layoutParams.rightMargin = layoutParams.leftMargin;
                separator.setBackground(getResources().getDrawable(R.drawable.drawable_line));
            } else {
                separator = new View(this);
                layoutParams = new LinearLayout.LayoutParams(1, listMargin);
            }

            llRecommend.addView(separator, layoutParams);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            // Only API 23 and later is checked; on older versions the result produces no message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.showToast("请打开应用内部存储访问权限后再重试！");
                }
            }
        }
    }

    @OnClick({R.id.bar_btn_back, R.id.tv_privacy_Policy, R.id.tv_user_Policy, R.id.btn_logout})
    public void onViewClicked(final View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.bar_btn_back:
                finish();
                break;
            case R.id.tv_privacy_Policy:
                intent = new Intent(this, WebActivity.class);
                // The page title is the visible text of the tapped link, and the page loads the
                // fixed policy URL.
                intent.putExtra("tag_title", tvPrivacyPolicy.getText().toString());
                intent.putExtra("tag_url", "http://policy.example/s/privacy");
                startActivity(intent);
                break;
            case R.id.tv_user_Policy:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("tag_title", tvUserPolicy.getText().toString());
                intent.putExtra("tag_url", "http://policy.example/s/terms");
                startActivity(intent);
                break;
            case R.id.btn_logout:
                // Logout waits for confirmation. Confirming clears the session, shows a snackbar,
                // hides the logout button and tracks "sc_14"; cancelling only closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("确定退出登录吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                UserSession.logout(SettingActivity.this);
                                // The snackbar is attached to the root of the tapped view, which
                                // stays reachable because the parameter is final.
                                Snackbar.make(view.getRootView(), "已退出登录", Snackbar.LENGTH_SHORT).show();
                                btnLogout.setVisibility(View.GONE);

                                EventTracker.trackEvent("sc_14");
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
        }
    }
}
