package com.normevel.example.crashreporting;

public final class R {
	public static final class layout {
		public static final int crash_message = 0x7f040005;
	};
	public static final class id {
		public static final int crash_message = 0x7f0e0053;
		public static final int crash_cancel_button = 0x7f0e0054;
		public static final int crash_send_button = 0x7f0e0055;
	};
	public static final class string {
		public static final int crash_message = 0x7f0c0021;
		public static final int send_accept = 0x7f0c00bf;
		public static final int send_refuse = 0x7f0c00c0;
		public static final int mail_end_comments = 0x7f0c0063;
		public static final int mail_end_disclaimer = 0x7f0c0064;
		public static final int mail_end_report = 0x7f0c0065;
		public static final int mail_start_comments = 0x7f0c0066;
		public static final int mail_start_disclaimer = 0x7f0c0067;
		public static final int mail_start_report = 0x7f0c0068;
		public static final int pick_email_send = 0x7f0c007b;
	};
};
