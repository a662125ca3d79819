/*
 * Shows notice messages in a RecyclerView, one row per MsgBean.NoticeData item from the base
 * adapter's list. onCreateViewHolder inflates a row layout and binds its views into a VH.
 * onBindViewHolder casts the holder back to VH and fills it from the item at that position. It
 * then asks UserSession about the item's id and restyles the row as read or unread.
 */
package com.iflytek.aisched.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.bean.MsgBean;

import java.util.List;

import unnamed.BaseListAdapter;
import unnamed.UserSession;

public class MessageBodyAdapter extends BaseListAdapter {

	public static class VH extends RecyclerView.ViewHolder {

		@BindView(R.id.tv_title)
		public TextView tvTitle;

		@BindView(R.id.tv_sub_title)
		public TextView tvSubTitle;

		@BindView(R.id.tv_tip1)
		public TextView tvTip1;

		@BindView(R.id.iv_left)
		public ImageView ivType;

		public VH(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}

		/**
		 * Sets both the title color and the icon on every call, so a recycled holder never keeps
		 * the previous row's look. Read rows get color_text_2 and gray icons, and unread rows get
		 * color_text_1 and colored icons.
		 */
		public void updateStyle(boolean isRead, String type) {

			int textColor1 = itemView.getResources().getColor(R.color.color_text_1);
			int textColor2 = itemView.getResources().getColor(R.color.color_text_2);

			tvTitle.setTextColor(isRead ? textColor2 : textColor1);

			// Type "1" picks the schedule icon, while "0" and any other value fall to the notice
			// icon; for example, an unread item of type "5" shows ic_msg_notice. A null type
			// throws NullPointerException here.
			switch (type) {
				case MsgBean.NoticeData.TYPE_NOTICE:
				default:
					ivType.setImageResource(isRead ? R.drawable.ic_msg_notice_gray : R.drawable.ic_msg_notice);
					break;
				case MsgBean.NoticeData.TYPE_SCHED:
					ivType.setImageResource(isRead ? R.drawable.ic_msg_sched_gray : R.drawable.ic_msg_sched);
					break;
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindData((VH) holder, position);
	}

	public void bindData(VH vh, final int position) {
		// Every item in the list must be a NoticeData, or this cast throws ClassCastException.
		MsgBean.NoticeData data = (MsgBean.NoticeData) getItems().get(position);
		vh.tvTitle.setText(data.messageTitle);
		vh.tvSubTitle.setText(data.messageContent);
		vh.tvTip1.setText(data.sendTime);

		// A true result from UserSession.hasMessage for this id styles the row as read.
		boolean isRead = UserSession.hasMessage(data.id);
		vh.updateStyle(isRead, data.type);
	}

	@Override
	public void setItems(List list) {
		super.setItems(list);
	}

	public VH newViewHolder(ViewGroup parent, final int viewType) {
		return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_message_body, null));
	}

}
