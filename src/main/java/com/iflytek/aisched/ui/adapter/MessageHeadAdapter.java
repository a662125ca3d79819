/*
 * Shows tip banners built from MsgBean.TipData items, each with a title, a background chosen by
 * its type and an optional link. onCreateViewHolder inflates the banner layout into a VH.
 * onBindViewHolder casts the holder to VH and fills it from the item at that position. Tapping a
 * banner with a non-empty url records a tracking event and then opens WebActivity with that url
 * and title.
 */
package com.iflytek.aisched.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.WebActivity;
import com.iflytek.aisched.ui.bean.MsgBean;

import unnamed.BaseListAdapter;
import unnamed.EventTracker;

public class MessageHeadAdapter extends BaseListAdapter {

	public MessageHeadAdapter() {
	}

	@Override
	public int getItemCount() {
		// The row count equals the size of the item list, one banner per TipData.
		return getItems().size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindData((VH) holder, position);
	}

	public void bindData(final VH holder, final int position) {
		final MsgBean.TipData tipData = (MsgBean.TipData) getItems().get(position);
		holder.tvTitle.setText(tipData.title);
		// Type "1" maps to bg_tip_1, "2" to bg_tip_0 and anything else to bg_tip_2. A null type
		// throws NullPointerException.
		switch (tipData.type) {
			case "1":
				holder.frameLayout.setBackgroundResource(R.mipmap.bg_tip_1);
				break;
			case "2":
				holder.frameLayout.setBackgroundResource(R.mipmap.bg_tip_0);
				break;
			default:
				holder.frameLayout.setBackgroundResource(R.mipmap.bg_tip_2);
				break;
		}

		//跳转到连接的页面
		holder.frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A banner with a null or empty url does nothing when tapped.
				if (!TextUtils.isEmpty(tipData.url)) {
					EventTracker.trackEvent("sc_8");
					Intent intent = new Intent(holder.frameLayout.getContext(), WebActivity.class);
					// WebActivity receives the link and the title under the keys tag_url and
					// tag_title.
					intent.putExtra("tag_url", tipData.url);
					intent.putExtra("tag_title", tipData.title);
					holder.frameLayout.getContext().startActivity(intent);
				}
			}
		});

	}

	public VH newViewHolder(ViewGroup parent, final int viewType) {
		return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_message_head, null));
	}

	public static class VH extends RecyclerView.ViewHolder {

		@BindView(R.id.tv_title)
		public TextView tvTitle;

		@BindView(R.id.fram_view)
		public FrameLayout frameLayout;

		public VH(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}

	}

}
