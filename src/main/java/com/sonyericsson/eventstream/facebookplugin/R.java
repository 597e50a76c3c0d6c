package com.sonyericsson.eventstream.facebookplugin;

public final class R {
    public static final class layout {
        public static final int disclaimer=0x7f030000;
    }
    public static final class drawable {
        public static final int facebook_popup_title=0x7f020000;
        public static final int notif_data_fetch_failed_icn=0x7f020003;
        public static final int notif_data_fetch_ongoing_icn=0x7f020004;
        public static final int facebook_popup_title_icn=0x7f020001;
        public static final int facebook_source_icn=0x7f020002;
    }
    public static final class id {
        public static final int disclaimerText=0x7f060000;
    }
    public static final class string {
        public static final int ts_facebook_auth_failed_notification_message=0x7f040013;
        public static final int ts_facebook_disable_message=0x7f04000b;
        public static final int ts_facebook_disclamer_message=0x7f04000d;
        public static final int ts_facebook_disconnect=0x7f040003;
        public static final int ts_facebook_connect=0x7f040004;
        public static final int ts_facebook_disable=0x7f040009;
        public static final int ts_facebook_enable=0x7f040008;
        public static final int ts_facebook_launch_error_message=0x7f040007;
        public static final int ts_facebook_application_name_txt=0x7f040000;
        public static final int ts_facebook_update_notification_title=0x7f040010;
        public static final int ts_facebook_log_in=0x7f040002;
        public static final int gui_accept_terms_txt=0x7f04000f;
        public static final int ts_facebook_update_notification_message=0x7f040011;
        public static final int ts_facebook_service_name=0x7f040001;
        public static final int ts_facebook_update_failed_notification_title=0x7f040014;
        public static final int ts_facebook_connection_failed=0x7f040005;
        public static final int ts_facebook_logout_message=0x7f040006;
        public static final int ts_facebook_disclaimer_title=0x7f04000e;
        public static final int ts_facebook_disable_title=0x7f04000a;
        public static final int ts_facebook_disable_dialog_settings_button_txt=0x7f04000c;
        public static final int ts_facebook_auth_failed_notification_title=0x7f040012;
    }
    public static final class style {
        public static final int DisclaimerTextView=0x7f050001;
        public static final int SEMCThemeAlertDialog=0x7f050000;
    }
    public static final class attr {
    }
}
