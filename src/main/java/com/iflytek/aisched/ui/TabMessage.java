package com.iflytek.aisched.ui;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.adapter.MessageBodyAdapter;
import com.iflytek.aisched.ui.adapter.MessageHeadAdapter;
import com.iflytek.aisched.ui.bean.MsgBean;

import java.util.List;

import unnamed.ApiResult;
import unnamed.ApiService;
import unnamed.BaseVisibleFragment;
import unnamed.DebugLog;
import unnamed.DensityUtil;
import unnamed.JsonCallback;
import unnamed.ListDivider;
import unnamed.UserSession;

/**
 * 消息页：提示与通知列表，支持下拉刷新
 */
public class TabMessage extends BaseVisibleFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.ry_list_head)
    RecyclerView ryListHead;
    @BindView(R.id.ry_list_body)
    RecyclerView ryListBody;
    @BindView(R.id.sw_refresh)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.ll_empty_msg)
    LinearLayout llEmptyMsg;
    @BindView(R.id.tv_tip)
    TextView tvTip;

    MessageHeadAdapter headAdapter;
    MessageBodyAdapter bodyAdapter;

    /**
     * Converted from 10dp to px once per fragment; both decorations share it, so a change here
     * affects both lists.
     */
    int itemSpacing = DensityUtil.dp2px(10.0F);


    /**
     * Horizontal tips list: every item gets left, top and bottom spacing and only the last also
     * gets right spacing. With 3 items that gives 4 horizontal gaps, not 6.
     */
    RecyclerView.ItemDecoration headItemDecoration = new RecyclerView.ItemDecoration() {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = itemSpacing;
            outRect.bottom = itemSpacing;
            outRect.top = itemSpacing;

            int position = parent.getChildAdapterPosition(view);
            //最后一项,需要绘制 right
            if (position == parent.getAdapter().getItemCount() - 1) {
                outRect.right = itemSpacing;
            }

        }
    };
    /**
     * Vertical notice list: every item gets top spacing and only the last adds bottom spacing, so
     * gaps between items are never doubled.
     */
    RecyclerView.ItemDecoration bodyItemDecoration = new RecyclerView.ItemDecoration() {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = itemSpacing;
            outRect.right = itemSpacing;
            outRect.top = itemSpacing;

            int position = parent.getChildAdapterPosition(view);
            //最后一项,底部需要绘制
            if (position == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = itemSpacing;
            }
        }
    };

    private void loadMessages() {

        ApiService.getMessages(this, new JsonCallback<MsgBean>() {
            @Override
            public Class<MsgBean> getBeanClass() {
                return MsgBean.class;
            }

            @Override
            public void onSuccess(MsgBean response) {
                // These checks skip adapters that do not exist yet.
                if (headAdapter != null) {
                    headAdapter.setItems(response.data.tips);
                }
                if (bodyAdapter != null) {
                    bodyAdapter.setItems(response.data.notices);
                    boolean unread = false;
                    for (Object notice : bodyAdapter.getItems()) {
                        unread |= !UserSession.hasMessage(((MsgBean.NoticeData) notice).id);
                    }
                    UserSession.setRedBadge(unread);
                    UserSession.sendNewMsgBroadcast(getContext());
                }
            }

            @Override
            public void onFinish() {
                // The empty state and the spinner are reset here rather than in onSuccess.
                updateEmptyView();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(ApiResult<MsgBean> response) {
                super.onError(response);
            }
        });
    }


    /**
     * Only the notice list decides emptiness; tips can be present while the empty view shows. The
     * tip text tells logged-out users to log in.
     */
    private void updateEmptyView() {
        if (bodyAdapter.getItems().size() == 0) {
            if (UserSession.isLoggedIn()) {
                tvTip.setText("未收到通知~");
            } else {
                tvTip.setText("登录后才能接收到通知");
            }
            llEmptyMsg.setVisibility(View.VISIBLE);
        } else {
            llEmptyMsg.setVisibility(View.GONE);
        }

    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onInvisible() {
        // Every time the fragment becomes invisible, the messages are reloaded.
        DebugLog.info("tag_1024", "收到广播-=====>" + this.getClass().getSimpleName());
        loadMessages();
    }

    /**
     * Each id is recorded in UserSession before the list is cleared, so the ids outlive the local
     * list. Does nothing before the body adapter is created.
     */
    public void clearNotices() {
        if (bodyAdapter != null) {
            List<MsgBean.NoticeData> items = bodyAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                UserSession.addMessage(items.get(i).id);
            }
            bodyAdapter.clear();
        }

    }

    @Override
    public void onRefresh() {
        // No reload once the fragment is detached from its activity.
        if (isAdded()) {
            loadMessages();
        }
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);

        // Below API 21 the bar line is made visible; on 21 and later it keeps the visibility set
        // by the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getView().findViewById(R.id.bar_line).setVisibility(View.VISIBLE);
        }

        headAdapter = new MessageHeadAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        ryListHead.setLayoutManager(layoutManager);
        ryListHead.setAdapter(headAdapter);
        ryListHead.addItemDecoration(headItemDecoration);

        bodyAdapter = new MessageBodyAdapter();
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getContext());
        layoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        ryListBody.setLayoutManager(layoutManager2);
        ryListBody.setAdapter(bodyAdapter);
        ryListBody.addItemDecoration(new ListDivider(getActivity(), ""));
        // The body list does not take part in nested scrolling with its parent.
        ryListBody.setNestedScrollingEnabled(false);


        //刷新控件
        refreshLayout.setOnRefreshListener(this);
        // The spinner shows during the first load; onFinish turns it off.
        refreshLayout.setRefreshing(true);


        // The first load starts only here, after both adapters exist.
        loadMessages();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
