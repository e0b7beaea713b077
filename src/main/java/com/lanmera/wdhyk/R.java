package com.lanmera.wdhyk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int appfirst=0x7f020000;
        public static final int book=0x7f020001;
        public static final int buttonbg=0x7f020002;
        public static final int checkbox_checked=0x7f020003;
        public static final int checkbox_unchecked=0x7f020004;
        public static final int cog=0x7f020005;
        public static final int contact_card=0x7f020006;
        public static final int emotion=0x7f020007;
        public static final int empty=0x7f020008;
        public static final int hand_1=0x7f020009;
        public static final int home=0x7f02000a;
        public static final int home_white=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int icon_gcoding=0x7f02000e;
        public static final int icon_geo=0x7f02000f;
        public static final int icon_left=0x7f020010;
        public static final int icon_pin_alt=0x7f020011;
        public static final int icon_pin_alt_w=0x7f020012;
        public static final int info=0x7f020013;
        public static final int inputbg=0x7f020014;
        public static final int link=0x7f020015;
        public static final int nopic=0x7f020016;
        public static final int phone_2=0x7f020017;
        public static final int pin_map=0x7f020018;
        public static final int qr=0x7f020019;
        public static final int redpoint=0x7f02001a;
        public static final int redpoint_nr=0x7f02001b;
        public static final int redpoints=0x7f02001c;
        public static final int search=0x7f02001d;
        public static final int set=0x7f02001e;
        public static final int share=0x7f02001f;
        public static final int sms_back_simple=0x7f020020;
        public static final int sms_back_simple_left=0x7f020021;
        public static final int sms_back_simple_right=0x7f020022;
        public static final int spechbubble_2=0x7f020023;
        public static final int sub=0x7f020024;
        public static final int tabbg=0x7f020025;
        public static final int tabbg_a=0x7f020026;
        public static final int user=0x7f020027;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f070017;
        public static final int ImageView01=0x7f07001a;
        public static final int RelativeLayout01=0x7f070019;
        public static final int button1=0x7f070020;
        public static final int centerView=0x7f07001b;
        public static final int check_code=0x7f07000b;
        public static final int editText1=0x7f07001f;
        public static final int href_list=0x7f070007;
        public static final int idcard_list=0x7f070012;
        public static final int imageView1=0x7f070002;
        public static final int imageView2=0x7f070004;
        public static final int imageView3=0x7f070009;
        public static final int linearlayout1=0x7f070011;
        public static final int login_button=0x7f07000d;
        public static final int menubar=0x7f070001;
        public static final int modal_guid=0x7f070008;
        public static final int parent_frame=0x7f070016;
        public static final int parent_layout=0x7f070000;
        public static final int scrollView1=0x7f070006;
        public static final int scrollView2=0x7f07001d;
        public static final int sfvCamera=0x7f070018;
        public static final int sign_in_button=0x7f07000c;
        public static final int smiletable=0x7f070021;
        public static final int sms_list=0x7f07001e;
        public static final int tabviews0=0x7f07000e;
        public static final int tabviews1=0x7f07000f;
        public static final int tabviews2=0x7f070010;
        public static final int textView1=0x7f070003;
        public static final int textView2=0x7f070013;
        public static final int textView3=0x7f070014;
        public static final int textView4=0x7f070015;
        public static final int txtScanResult=0x7f07001c;
        public static final int user_id=0x7f07000a;
        public static final int webView1=0x7f070005;
    }
    public static final class layout {
        public static final int activity_browser=0x7f030000;
        public static final int activity_index=0x7f030001;
        public static final int activity_log_error=0x7f030002;
        public static final int activity_login=0x7f030003;
        public static final int activity_main=0x7f030004;
        public static final int activity_main_discover=0x7f030005;
        public static final int activity_main_idcard=0x7f030006;
        public static final int activity_main_sms=0x7f030007;
        public static final int activity_main_sms_lv=0x7f030008;
        public static final int activity_nshop=0x7f030009;
        public static final int activity_scanner=0x7f03000a;
        public static final int activity_sms=0x7f03000b;
        public static final int activity_welcome=0x7f03000c;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
        public static final int title_activity_app_main=0x7f050003;
        public static final int title_activity_browser=0x7f050009;
        public static final int title_activity_index=0x7f05000a;
        public static final int title_activity_log_error=0x7f05000c;
        public static final int title_activity_login=0x7f05000d;
        public static final int title_activity_main_discover=0x7f050005;
        public static final int title_activity_main_idcard=0x7f050006;
        public static final int title_activity_main_sms=0x7f050004;
        public static final int title_activity_nshop=0x7f05000b;
        public static final int title_activity_scanner=0x7f050008;
        public static final int title_activity_sms=0x7f050007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int LoginFormContainer=0x7f060002;
    }
}
