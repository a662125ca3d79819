/*
 * Ticket order response whose data holds the order number, creation and payment times, ticket
 * type, fee and order status. It also holds the buyer's identity and contact fields, a QR code
 * link and an id, all as strings.
 */
package com.iflytek.aisched.ui.bean;

public class TicketInfoBean extends RespBean {

	public TicketInfoData data;

    @Override
    public String toString() {
        // Prints only data, and leaves out the inherited desc, code and flag.
        return "TicketInfoBean{" +
                "data=" + data +
                '}';
    }

    public static class TicketInfoData {

		/**
		 * Every field is a String, including times and status, so comparing them compares text.
		 */
		public String orderNo;
		public String createTime;
		public String payTime;
		public String ticketType;
		/**
		 * The fee is kept as text, so it must be parsed before any arithmetic.
		 */
		public String totalFee;
		public String userName;
		public String orderStatus;
		public String companyName;
		public String idCardNo;
		public String userPhone;
		public String userEmail;
		public String qrCodeUrl;
		public String countryCode;
		public String mobile;
		public String id;

        @Override
        public String toString() {
            return "TicketInfoData{" +
                    "orderNo='" + orderNo + '\'' +
                    ", createTime='" + createTime + '\'' +
                    ", payTime='" + payTime + '\'' +
                    ", ticketType='" + ticketType + '\'' +
                    ", totalFee='" + totalFee + '\'' +
                    ", userName='" + userName + '\'' +
                    ", orderStatus='" + orderStatus + '\'' +
                    ", companyName='" + companyName + '\'' +
                    ", idCardNo='" + idCardNo + '\'' +
                    ", userPhone='" + userPhone + '\'' +
                    ", userEmail='" + userEmail + '\'' +
                    ", qrCodeUrl='" + qrCodeUrl + '\'' +
                    ", countryCode='" + countryCode + '\'' +
                    ", mobile='" + mobile + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }
}
