/*
 * Message response holding two lists. MessageHeadAdapter shows the tips as banners, and
 * MessageBodyAdapter shows the notices as rows. Each nested type has a toString that lists its
 * fields.
 */
package com.iflytek.aisched.ui.bean;

import java.util.List;

public class MsgBean extends RespBean {

	public MsgData data;

	public static class MsgData {

		public List<TipData> tips;
		public List<NoticeData> notices;

		@Override
		public String toString() {
			return "MsgData{" +
					"tips=" + tips +
					", notices=" + notices +
					'}';
		}
	}

	public static class TipData {

		public String title;
		/**
		 * MessageHeadAdapter matches this as "1", "2" or other to pick the banner background.
		 */
		public String type;
		public String url;

		@Override
		public String toString() {
			return "TipData{" +
					"title='" + title + '\'' +
					", type='" + type + '\'' +
					", url='" + url + '\'' +
					'}';
		}
	}

	public static class NoticeData {

		/**
		 * These values are compared with type in MessageBodyAdapter.VH.updateStyle. "1" shows the
		 * schedule icon, and "0" or any other value shows the notice icon.
		 */
		public static final String TYPE_NOTICE = "0";
		public static final String TYPE_SCHED = "1";

		/**
		 * MessageBodyAdapter passes this id to UserSession.hasMessage to decide whether the row is
		 * styled as read.
		 */
		public String id;
		public String headTitle;
		public String type;
		public String messageTitle;
		public String messageDesc;
		public String messageContent;
		public String userId;
		public String sendTime;
		public String flag;
		public String createTime;
		public String isRead;

		@Override
		public String toString() {
			return "NoticeData{" +
					"id='" + id + '\'' +
					", headTitle='" + headTitle + '\'' +
					", type='" + type + '\'' +
					", messageTitle='" + messageTitle + '\'' +
					", messageDesc='" + messageDesc + '\'' +
					", messageContent='" + messageContent + '\'' +
					", userId='" + userId + '\'' +
					", sendTime='" + sendTime + '\'' +
					", flag='" + flag + '\'' +
					", createTime='" + createTime + '\'' +
					", isRead='" + isRead + '\'' +
					'}';
		}
	}

}
