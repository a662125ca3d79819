package com.iflytek.aisched.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.bean.TicketInfoBean;

import unnamed.ApiService;
import unnamed.BaseRequest;
import unnamed.BaseVisibleFragment;
import unnamed.DebugLog;
import unnamed.EventTracker;
import unnamed.JsonCallback;
import unnamed.SystemUtil;
import unnamed.TicketTypes;
import unnamed.ToastUtil;
import unnamed.UserSession;

/**
 * 我的
 */
public class TabMine extends BaseVisibleFragment {


    @BindView(R.id.cv_has_ticket)
    View cvHasTicket;
    @BindView(R.id.lay_no_ticket)
    View layNoTicket;
    @BindView(R.id.lay_no_login)
    View layNoLogin;
    @BindView(R.id.refresh_layout)
    ScrollView scrollView;

    @BindView(R.id.tv_tik_type)
    TextView tvTikType;
    @BindView(R.id.tv_tik_name)
    TextView tvTikName;
    @BindView(R.id.ic_qrcode)
    ImageView ivQrcode;
    @BindView(R.id.tv_qrcode_tip)
    TextView tvQrcodeTip;
    @BindView(R.id.tv_order_num)
    TextView tvOrderNum;
    @BindView(R.id.tv_buy_date)
    TextView tvBuyDate;
    @BindView(R.id.tv_phone)
    TextView tvPhone;
    @BindView(R.id.tv_nike_name)
    TextView tvNikeName;


    private boolean loading;
    /**
     * Set by updateViewState: 0 means nothing is shown yet, 1 means registered without a ticket, 2
     * means a ticket is shown. It is recorded even when the user is logged out.
     */
    private int ticketState = 0;


    private void showTicketInfo(TicketInfoBean.TicketInfoData data) {

        Glide.with(TabMine.this)
                .load(data.qrCodeUrl)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.ic__empty))
                .into(ivQrcode);

        tvTikType.setText(TicketTypes.ticketTypeNames.get(data.ticketType));
        tvTikName.setText(data.userName);
        tvOrderNum.setText(data.orderNo);
        tvBuyDate.setText(data.payTime);
        tvPhone.setText(data.userPhone);

        // Shown only after every field is filled, so the ticket card never appears half empty.
        updateViewState(2);


    }


    /**
     * Only logged-in users send a request, and none is sent while loading is true; logged-out
     * users get state 0.
     */
    private void loadTicketInfo() {
        if (UserSession.isLoggedIn()) {
            if (loading) {
                return;
            }
            ApiService.checkOrder(getActivity(), new JsonCallback<TicketInfoBean>() {
                @Override
                public Class<TicketInfoBean> getBeanClass() {
                    return TicketInfoBean.class;
                }

                @Override
                public void onStart(BaseRequest<TicketInfoBean, ? extends BaseRequest> request) {
                    super.onStart(request);
                    loading = true;
                }

                @Override
                public void onSuccess(TicketInfoBean response) {
                    DebugLog.error("tag_1024", "ticket info :" + response.data.toString());
                    showTicketInfo(response.data);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    loading = false;
                }

                // 20001 shows the registered number without a ticket. 90000 falls back to state 0,
                // and every other code goes to the default handling.
                @Override
                public void showError(TicketInfoBean response) {
                    switch (response.code) {
                        case 20001:
                            //已注册,但未购票的号码
                            showNickname(response.data);
                            break;
                        case 90000:

                            updateViewState(0);
                            break;
                        default:
                            super.showError(response);
                    }
                }
            });

        } else {
            updateViewState(0);
        }

    }

    private void showNickname(TicketInfoBean.TicketInfoData data) {
        // The phone number is masked before display.
        tvNikeName.setText(SystemUtil.maskMiddle(data.mobile));
        updateViewState(1);
    }

    /**
     * Being logged out overrides the requested state: the no-login layout is shown and the others
     * hidden, while ticketState still keeps the argument. When logged in, state 0 or an unknown
     * value leaves every view unchanged. Only 1 and 2 hide the no-login layout.
     */
    private void updateViewState(int state) {
        this.ticketState = state;
        if (!UserSession.isLoggedIn()) {
            cvHasTicket.setVisibility(View.GONE);
            layNoTicket.setVisibility(View.GONE);
            layNoLogin.setVisibility(View.VISIBLE);
            return;
        }
        switch (state) {
            case 0:
                //没有登录
                return;
            case 1:
                //未买票
                cvHasTicket.setVisibility(View.GONE);
                layNoTicket.setVisibility(View.VISIBLE);
                break;
            case 2:
                cvHasTicket.setVisibility(View.VISIBLE);
                layNoTicket.setVisibility(View.GONE);

                break;
            default:
                return;
        }

        layNoLogin.setVisibility(View.GONE);


    }

    @Override
    public void onVisible() {
        // Fetches again only while nothing is shown and the user is logged in, so a ticket that is
        // already shown is not requested on every visit.
        if (ticketState == 0 && UserSession.isLoggedIn()) {
            loadTicketInfo();
        }
    }

    @Override
    public void onInvisible() {
        loadTicketInfo();
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);


        loadTicketInfo();


        tvOrderNum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //复制文本到剪贴板
                if (!TextUtils.isEmpty(tvOrderNum.getText().toString())) {
                    SystemUtil.copyToClipboard(getContext(), tvOrderNum.getText().toString());
                    ToastUtil.showToast("复制成功");
                }

                return true;
            }
        });
    }

    @OnClick({R.id.btn_setting, R.id.btn_buy_ticket, R.id.btn_change_user, R.id.btn_login,R.id.btn_buy_ticket_nologin})
    public void onViewClicked(View view) {
        // Created up front because both the change-user confirmation and the login button open it.
        // The dialog callback captures it.
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        switch (view.getId()) {
            case R.id.btn_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                EventTracker.trackEvent("sc_13");
                break;
            case R.id.btn_buy_ticket:
                SystemUtil.openUrl(getContext(), "http://tickets.example/");
                break;
            case R.id.btn_buy_ticket_nologin:

                SystemUtil.openUrl(getContext(), "http://tickets.example/");
                EventTracker.trackEvent("sc_12" );
                break;
            case R.id.btn_change_user:
                AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(getContext());
                mAlertDialog.setTitle("提示")
                        .setMessage("切换账号需要退出当前帐号")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Logging out comes before opening login, so the login screen
                                // starts with no session.
                                UserSession.logout(getContext());
                                startActivity(intent);
                                EventTracker.trackEvent("sc_10");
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
            case R.id.btn_login:
                startActivity(intent);
                EventTracker.trackEvent("sc_11");
                break;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
