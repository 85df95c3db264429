package com.alibaba.wukong.demo;

public final class R {
    public static final class attr {
        public static final int colorSelection = 0x7f010012;
        public static final int makeupDirection = 0x7f010011;
        public static final int makeupHeight = 0x7f010010;
        public static final int metaButtonBarButtonStyle = 0x7f010001;
        public static final int metaButtonBarStyle = 0x7f010000;
        public static final int pstsIndicatorColor = 0x7f010002;
        public static final int pstsIndicatorHeight = 0x7f010006;
        public static final int pstsUnderlineColor = 0x7f010004;
        public static final int pstsUnderlineHeight = 0x7f010007;
        public static final int pstsDividerColor = 0x7f010005;
        public static final int pstsDividerWidth = 0x7f010003;
        public static final int pstsDividerPadding = 0x7f010008;
        public static final int pstsTabPaddingLeftRight = 0x7f010009;
        public static final int pstsScrollOffset = 0x7f01000a;
        public static final int pstsTabBackground = 0x7f01000b;
        public static final int pstsUnderlineResid = 0x7f01000c;
        public static final int pstsShouldExpand = 0x7f01000d;
        public static final int pstsTextAllCaps = 0x7f01000e;
        public static final int tabPageIndicatorStyle = 0x7f01000f;
    }

    public static final class color {

        public static final int transparent = 0x7f060001;
        public static final int white = 0x7f060000;
        public static final int black_overlay = 0x7f060003;

        public static final int list_item_pressed_bg = 0x7f060002;

        public static final int home_tab_indicator = 0x7f060004;
        public static final int home_title = 0x7f060005;
        public static final int session_title = 0x7f060006;
        public static final int session_time = 0x7f060007;
        public static final int session_draft = 0x7f06000a;
        public static final int session_divider = 0x7f060008;
        public static final int session_through_content = 0x7f060009;
        public static final int chatting_item_divider_bg = 0x7f06000b;
        public static final int text_color_gray = 0x7f06000c;
        public static final int unread_tv_color = 0x7f06000d;
        public static final int chat_link_color = 0x7f06000e;
        public static final int chat_msg_title = 0x7f06000f;
        public static final int chat_text_color = 0x7f060010;
        public static final int session_content = 0x7f06001c;
        public static final int btn_normal = 0x7f060012;
        public static final int btn_disable = 0x7f060013;
        public static final int choose_btn_disable = 0x7f060014;
        public static final int btn_pressed = 0x7f060015;
        public static final int hint_text_color_login_pwd = 0x7f060016;
        public static final int login_divider = 0x7f060017;
        public static final int text_color_dark = 0x7f060019;
        public static final int chat_input_editTextHintColor = 0x7f06001d;
        public static final int chat_send_button_enabled = 0x7f06001f;
        public static final int chat_send_button_disabled = 0x7f06001e;
        public static final int text_color_tab = 0x7f060020;
        public static final int trans_blue = 0x7f060021;
        public static final int text_color_white = 0x7f060027;
        public static final int color_send_button = 0x7f060088;
        public static final int click_text_bg =0x7f060087;
        public static final int bg_gray =0x7f060023;
        public static final int divider_light_gray = 0x7f06002a;
        public static final int divider_dark_gray = 0x7f060025;
        public static final int voice_notice_color = 0x7f06002c ;
        public static final int gray = 0x7f060029;
        public static final int text_color_black = 0x7f06002b;
        public static final int login_divider_pwd = 0x7f060011;
        public static final int text_color_dark_gray = 0x7f060026;
        public static final int waveform_selected_right = 0x7f06002d ;
        public static final int waveform_selected_left = 0x7f06002f;
        public static final int waveform_unselected_right = 0x7f06002e;
        public static final int waveform_unselected_left = 0x7f060030;
        public static final int pure_white = 0x7f060022;
        public static final int pressed_bg = 0x7f060024;

        public static final int window_background = 0x7f060028;
        public static final int text_color_light_gray = 0x7f060018;
        public static final int border = 0x7f06001a;
        public static final int tips_bg = 0x7f06001b;
        public static final int red = 0x7f060031;
        public static final int transparent_red = 0x7f060032;

    }

    public static final class dimen {
		public static final int activity_horizontal_margin=0x7f070004 ;
		public static final int activity_vertical_margin=0x7f070003;
        public static final int common_navigator_height = 0x7f070001;
        public static final int common_navigator_divider_height = 0x7f070000;


		public static final int common_actionbar_height = 0x7f070002;


		// Text size
		public static final int text_size_xsmall = 0x7f070005;
		public static final int text_size_small = 0x7f070006;
		public static final int text_size_small_avatar = 0x7f070007;
		public static final int text_size_8=0x7f070008;
		public static final int text_size_10=0x7f070009;
		public static final int text_size_12=0x7f07000a;
		public static final int text_size_13=0x7f07000b;
		public static final int text_size_14=0x7f07000c;
		public static final int text_size_15=0x7f07000d;
		public static final int text_size_16=0x7f07000f;
		public static final int text_size_17=0x7f070010;
		public static final int text_size_18=0x7f070011;
		public static final int text_size_20=0x7f070012;
		public static final int text_size_medium = 0x7f07000e;
		public static final int text_size_24=0x7f070013;
		public static final int text_size_28=0x7f070014;
		public static final int text_size_32 = 0x7f070015;
		public static final int text_size_xmedium = 0x7f070016;


        public static final int chatting_item_time_divider_height = 0x7f070017;
        public static final int chatting_item_avatar_width = 0x7f070018;
        public static final int chatting_item_avatar_height = 0x7f070019;
        public static final int chatting_item_avatar_marginRight = 0x7f07001a;
		public static final int chatting_item_picture_makeup_height = 0x7f07001b;
        public static final int chatting_item_padding_bs = 0x7f07001c;

		public static final int contact_item_avatar_width = 0x7f070024;
		public static final int contact_item_avatar_height = 0x7f070025;
        public static final int chatting_txt_avatar_radius = 0x7f07001d;
		public static final int chatting_input_panel_margin = 0x7f07001e;
		public static final int chatting_input_panel_height= 0x7f07001f;
		public static final int chatting_input_operation_icon_width = 0x7f070020;
		public static final int chatting_input_operation_icon_height = 0x7f070021;
		public static final int chatting_input_face_icon_width = 0x7f070022;
		public static final int chatting_input_face_icon_height = 0x7f070023;

    }

    public static final class id {
        public static final int chat_list = 0x7f080014;
        public static final int chat_transmitter = 0x7f080015;
        public static final int chat_fragment = 0x7f080016;
        public static final int sender_name = 0x7f080019;
        public static final int user_avatar = 0x7f080018;
        public static final int created_time = 0x7f080017;
        public static final int content_stub_view = 0x7f08001a;
        public static final int ll_send_state = 0x7f08001b;
        public static final int image_retry = 0x7f08001c;
        public static final int tv_overlay = 0x7f08001d;
        public static final int rl_input =0x7f080038;
        public static final int load_camera = 0x7f080039;
        public static final int btn_send = 0x7f08003c;
        public static final int et_sendmessage = 0x7f08003a;
        public static final int chatting_avatar = 0x7f08002e;
        public static final int chatting_content_tv = 0x7f080021;
        public static final int chatting_status_progress = 0x7f080022;
        public static final int chatting_notsuccess_iv = 0x7f080023;
        public static final int chatting_unreadcount_tv = 0x7f080020;
        public static final int chatting_time_tv = 0x7f08001f;
        public static final int btn_face =0x7f0800ef;
        public static final int chatting_content_image = 0x7f08002d;
        public static final int chatting_content_link = 0x7f08002f;
        public static final int iv_avatar = 0x7f080040 ;
        public static final int chatting_content_link_img = 0x7f080032;
        public static final int chatting_content_tv_link_tips = 0x7f080031;
        public static final int chatting_content_tv_link_title = 0x7f080030;
        public static final int chatting_content_ll = 0x7f08002c;
        public static final int chatting_sysmsg_tv=0x7f080025;
        public static final int header=0x7f080027;
        public static final int root_view=0x7f080026;
        public static final int view_place_holder = 0x7f08002a;

        public static final int fragment_login_in = 0x7f0800b5;
        public static final int fragment_sign_up = 0x7f0800b4;
        public static final int login_register_user = 0x7f080109;
        public static final int cursor = 0x7f080004;
        public static final int session_title = 0x7f08000f;
        public static final int session_content = 0x7f080012;
        public static final int session_icon = 0x7f08000c;
        public static final int session_gmt = 0x7f080010;
        public static final int session_unread = 0x7f08000d;
        public static final int session_silence = 0x7f080011;
        public static final int session_list = 0x7f080000;
        public static final int list_empty = 0x7f080013;
        public static final int avatar_grid = 0x7f08006b;
        public static final int img_voice_input =0x7f08003b;
        public static final int btn_play_pause = 0x7f080046;
        public static final int tv_audio_length = 0x7f080047;
        public static final int layoutDingContent = 0x7f080037;
        public static final int chatting_title=0x7f080035;
        public static final int view_pager = 0x7f080001;
        public static final int divider = 0x7f080002;
        public static final int btn_ok = 0x7f080044;
        public static final int rl_content = 0x7f080045;
        public static final int ck_checkbox = 0x7f080041;
        public static final int tv_nick = 0x7f08003f;
        public static final int tv_send_message = 0x7f080113;
        public static final int divider1 = 0x7f080106;
        public static final int user_avatar_login_tv = 0x7f080104;
        public static final int divider3 = 0x7f080110;
        public static final int divider2 = 0x7f080108;
        public static final int user_name = 0x7f0800c9;
        public static final int name_tv = 0x7f0800ec;
        public static final int icon_tab = 0x7f080005;
        public static final int unread_num = 0x7f080006;
        public static final int unread_notice = 0x7f080007;
        public static final int session_notice = 0x7f08000e;
        public static final int avatar_iv = 0x7f0800eb;
        public static final int user_profile_lv = 0x7f080102;
        public static final int btn_next = 0x7f080101;
        public static final int user_avatar_big =0x7f0800b8;
        public static final int user_profile_parent = 0x7f0800b9;
        public static final int in_my_contact = 0x7f080121;
        public static final int no_active_user_label = 0x7f080120;
        public static final int user_labels = 0x7f08011f;
        public static final int user_profile_header_full_name = 0x7f08011d;
        public static final int user_profile_header_gender = 0x7f08011e;
        public static final int item_user_profile_cell_title_tv = 0x7f080114;
        public static final int item_user_profile_cell_value_tv = 0x7f080115;
        public static final int layout_user_profile_bottom = 0x7f080111;
        public static final int ll_send_message = 0x7f080112;
        public static final int divider_user_profile_cell = 0x7f080135;
        public static final int top_divider =0x7f08013a;
        public static final int bottom_divider = 0x7f080139;
        public static final int item_user_profile_cell_img =0x7f080137;
        public static final int item_user_profile_cell_header_title_tv = 0x7f080138;
        public static final int my_profile_avatar_tv = 0x7f080116;
        public static final int user_profile_avatar_tv = 0x7f08011a;
        public static final int user_profile_avatar = 0x7f080118;
        public static final int user_profile_avatar_gray_bg = 0x7f080119;
        public static final int user_profile_right_bg = 0x7f08011b;
        public static final int user_profile_name_ll = 0x7f08011c;
        public static final int ll_title_value = 0x7f080136;

        public static final int action_edit_profile = 0x7f0801a7;
        public static final int action_group_chat = 0x7f0801a3;
        public static final int action_quit = 0x7f0801a4;
        public static final int action_setting = 0x7f0801a5;
        public static final int action_settings = 0x7f0801a2;
        public static final int actionbar_icon = 0x7f080028;
        public static final int adapter_view_tag_key = 0x7f080048;
        public static final int answer = 0x7f0800ea;
        public static final int audio_control_area = 0x7f0800d7;
        public static final int audio_control_board = 0x7f0800df;
        public static final int audio_handsfree = 0x7f0800e0;
        public static final int audio_handsfree_image = 0x7f0800e1;
        public static final int audio_handsfree_text = 0x7f0800e2;
        public static final int audio_only = 0x7f0800d6;
        public static final int audio_only_area = 0x7f0800d5;
        public static final int audio_only_board = 0x7f0800de;
        public static final int audio_silence = 0x7f0800e3;
        public static final int audio_silence_image = 0x7f0800e4;
        public static final int audio_silence_text = 0x7f0800e5;
        public static final int big_video = 0x7f0800c1;
        public static final int big_video_area = 0x7f0800c0;
        public static final int btn_create_chat = 0x7f080170;
        public static final int call_state = 0x7f0800ca;
        public static final int chatting_content_v = 0x7f0800ed;
        public static final int chatting_item_username = 0x7f080034;
        public static final int chatting_label = 0x7f080036;
        public static final int chatting_sendtime_tv = 0x7f080033;
        public static final int chatting_unread_icon = 0x7f080024;
        public static final int chatting_unread_icon_iv = 0x7f08003d;
        public static final int contact_list = 0x7f08003e;
        public static final int control_button = 0x7f0800d1;
        public static final int divider_line = 0x7f080042;
        public static final int edt_conversation_title = 0x7f0800fd;
        public static final int et_account = 0x7f08010d;
        public static final int et_account_input = 0x7f080105;
        public static final int et_create_chat = 0x7f08016f;
        public static final int et_pwd_login = 0x7f080107;
        public static final int fl_control_area = 0x7f0800e6;
        public static final int flow_cost_frame = 0x7f0800cf;
        public static final int flow_cost_text = 0x7f0800d0;
        public static final int handsfree = 0x7f0800d8;
        public static final int handsfree_text = 0x7f0800da;
        public static final int hung_up = 0x7f0800e7;
        public static final int indicator = 0x7f080029;
        public static final int item_chat_setting = 0x7f0801a6;
        public static final int layout_tabs = 0x7f080003;
        public static final int left = 0x7f08005b;
        public static final int ll_control_area = 0x7f0800e8;
        public static final int log_view = 0x7f0800d2;
        public static final int login_pwd_rl = 0x7f080103;
        public static final int mask_view = 0x7f0800d3;
        public static final int newchat_fragment = 0x7f080043;
        public static final int normal = 0x7f08005c;
        public static final int pwd_conform_edit = 0x7f08010f;
        public static final int pwd_edit = 0x7f08010e;
        public static final int quit_btn = 0x7f080049;
        public static final int reject = 0x7f0800e9;
        public static final int right = 0x7f08005d;
        public static final int sessionFragment = 0x7f08000b;
        public static final int session_fragment = 0x7f08004a;
        public static final int shower_gallery = 0x7f080086;
        public static final int shower_progressBar = 0x7f080085;
        public static final int signalText = 0x7f0800ce;
        public static final int signalframe = 0x7f0800cd;
        public static final int silence = 0x7f0800db;
        public static final int silence_text = 0x7f0800dd;
        public static final int small_video = 0x7f0800c3;
        public static final int small_video_area = 0x7f0800c2;
        public static final int surface_time = 0x7f0800cb;
        public static final int swipe_layout = 0x7f0800ee;
        public static final int sysmsg_overlay = 0x7f08001e;
        public static final int tab_contact = 0x7f080009;
        public static final int tab_conversation = 0x7f080008;
        public static final int tab_extra = 0x7f08000a;
        public static final int timeText = 0x7f0800cc;
        public static final int tips_text = 0x7f08019e;
        public static final int toggle_camera = 0x7f0800c5;
        public static final int tv_text = 0x7f08018d;
        public static final int tv_unread_count = 0x7f08018e;
        public static final int user_profile_left_bg = 0x7f080117;
        public static final int video_avatar1 = 0x7f0800c4;
        public static final int video_avatar2 = 0x7f0800c8;
        public static final int video_call_fragment = 0x7f0800d4;
        public static final int video_handsfree_image = 0x7f0800d9;
        public static final int video_silence_image = 0x7f0800dc;
        public static final int voice_play_view = 0x7f08002b;
        public static final int voip_avatar_anim = 0x7f0800c7;
        public static final int voip_avatar_area2 = 0x7f0800c6;
        public static final int white = 0x7f08005e;
        public static final int yellow = 0x7f08005f;

    }

    public static final class drawable {
        public static final int btn_bg = 0x7f02001f;
        public static final int chat_setting_plus = 0x7f02004a;


        /** App logo. */
        public static final int app_logo = 0x7f020014;

        public static final int edt_cursor_drawable = 0x7f02005e;
        public static final int tab_indicator_pressed_bg = 0x7f020108;
        public static final int default_divider = 0x7f020106;

        public static final int tab_text_bg = 0x7f0200d9;
        public static final int common_navigator = 0x7f020107;

        public static final int avatar_in_active = 0x7f020016;

        public static final int image_coor_yellow_bg = 0x7f020077;
        public static final int user_profile_avatar_gray_bg = 0x7f0200e6;
        public static final int white_drawable = 0x7f02010a;

        public static final int male_userprofile = 0x7f020098;
        public static final int female_userprofile = 0x7f020061;
        public static final int profile_person_label = 0x7f0200b3;

        public static final int ib_face = 0x7f020068;

        public static final int image_normal_background = 0x7f020078;

        public static final int transprent = 0x7f020105;

        //add chatting ui drawables
        public static final int chat_arrow_right = 0x7f020040;
        public static final int btn_send_not_success = 0x7f020033;
        public static final int session_status_sending = 0x7f0200cb;
        public static final int session_status_failed = 0x7f0200ca;
        public static final int btn_play_left = 0x7f02002f;
        public static final int btn_play_right = 0x7f020030;
        public static final int btn_stop_left = 0x7f020036;
        public static final int btn_stop_right = 0x7f020037;
        public static final int chat_arrow_left = 0x7f02003f;
        public static final int chat_receive_bg = 0x7f020042;
        public static final int chat_receive_bg_normal = 0x7f020043;
        public static final int chat_receive_bg_pressed = 0x7f020044;
        public static final int chat_send_bg = 0x7f020045;
        public static final int chat_send_bg_normal = 0x7f020046;
        public static final int chat_send_bg_pressed = 0x7f020047;
        public static final int chat_send_btn = 0x7f020048;
        public static final int chat_send_img = 0x7f020049;
        public static final int unread_icon_iv = 0x7f0200e3;
        public static final int chat_default_bg02_small = 0x7f020041;
        public static final int chatting_default_image = 0x7f02004b;
        public static final int voice_default_image = 0x7f0200f9;


        public static final int sign_bg = 0x7f0200cc;

        public static final int send_message = 0x7f0200c4;
        public static final int user_profile_avatar_left_grey_bg = 0x7f0200e7;
        public static final int default_avatar = 0x7f020053;

        public static final int actbar_btn_selector = 0x7f020000;
        public static final int actbar_btn_selector_disable = 0x7f020001;
        public static final int actionbar_back = 0x7f020002;
        public static final int actionbar_bg_pressed = 0x7f020109;
        public static final int actionbar_create_chat = 0x7f020003;
        public static final int actionbar_group_chat_icon = 0x7f020004;
        public static final int actionbar_selector = 0x7f020005;
        public static final int actionbar_setting_icon = 0x7f020006;
        public static final int back_layout_bg = 0x7f020018;
        public static final int btn_camera = 0x7f020023;
        public static final int btn_camera_default = 0x7f020024;
        public static final int btn_camera_pressed = 0x7f020025;
        public static final int btn_next_disable = 0x7f02002c;
        public static final int btn_next_focus = 0x7f02002d;
        public static final int btn_next_normal = 0x7f02002e;
        public static final int btn_red_bg = 0x7f020031;
        public static final int btn_voice = 0x7f020038;
        public static final int btn_voice_default = 0x7f020039;
        public static final int btn_voice_pressed = 0x7f02003a;
        public static final int checkbox_normal = 0x7f02004c;
        public static final int checkbox_pressed = 0x7f02004d;
        public static final int checkbox_style = 0x7f02004e;
        public static final int checkbox_unable = 0x7f02004f;
        public static final int code_input_bg = 0x7f020051;
        public static final int home_remind = 0x7f020065;
        public static final int ic_launcher = 0x7f02006b;
        public static final int icon_clear = 0x7f02006e;
        public static final int icon_clear_sign_up_pwd = 0x7f02006f;
        public static final int im_actbar_setting = 0x7f020076;
        public static final int list_item_common_selector = 0x7f020090;
        public static final int list_item_common_white_selector = 0x7f020091;
        public static final int message_count_remind = 0x7f0200a1;
        public static final int no_active_user_label = 0x7f0200af;
        public static final int right_arrow = 0x7f0200bb;
        public static final int right_arrow_login_pwd = 0x7f0200bc;
        public static final int send_not_success_default = 0x7f0200c5;
        public static final int send_not_success_pressed = 0x7f0200c6;
        public static final int send_phone_call_free = 0x7f0200c7;
        public static final int silence = 0x7f0200cd;
        public static final int tab_count_remind = 0x7f0200d6;
        public static final int tab_indicator_selector = 0x7f0200d7;
        public static final int tab_remind = 0x7f0200d8;
        public static final int toggle_camera_defalut = 0x7f0200df;
        public static final int toggle_camera_press = 0x7f0200e0;
        public static final int unread_msg_front_bg = 0x7f0200e4;
        public static final int user_profile_avatar_right_grey_bg = 0x7f0200e8;
        public static final int video_corner_button_green = 0x7f0200f1;
        public static final int video_corner_button_green_default = 0x7f0200f2;
        public static final int video_corner_button_green_press = 0x7f0200f3;
        public static final int video_corner_button_red = 0x7f0200f4;
        public static final int video_corner_button_red_default = 0x7f0200f5;
        public static final int video_corner_button_red_press = 0x7f0200f6;
        public static final int video_corner_button_video_only = 0x7f0200f7;
        public static final int video_toggle_camera = 0x7f0200f8;
        public static final int voice_rcd_btn_nor = 0x7f0200fa;
        public static final int voip_handsfree_default = 0x7f0200fb;
        public static final int voip_handsfree_pass = 0x7f0200fc;
        public static final int voip_silence_default = 0x7f0200fd;
        public static final int voip_silence_pass = 0x7f0200fe;
    }

    public static final class string {
        public static final int app_name = 0x7f090000;
        /** Calendar */
        public static final int calendar_morning = 0x7f090034;
        public static final int calendar_afternoon = 0x7f090035;
        public static final int confirm = 0x7f090039;
        public static final int cancel = 0x7f09003a;
        public static final int user_profile_personal_title = 0x7f09004f;
        public static final int login_success = 0x7f09000c;

        public final static int dummy_button = 0x7f090031;

        public final static int hello_world = 0x7f090094;
        public final static int action_settings = 0x7f090095;
        public static final int chat_send_text = 0x7f09002d;
        public static final int chat_send_voip_text = 0x7f090064;
        public static final int chat_sure = 0x7f09002a;
        public static final int chat_cancel = 0x7f09002b;
        public static final int chat_back = 0x7f09002c;
        public static final int conversation_delete = 0x7f090029;
        public static final int chat_create_title = 0x7f09001f;
        public static final int chat_create_openIdHint = 0x7f090020;
        public static final int chat_create_invalid_openId = 0x7f090021;
        public static final int chat_create_doing =0x7f090022;
        public static final int chat_create_fail = 0x7f090023;
        public static final int chat_create_sysmsg = 0x7f090024;
        public static final int chat_create_single_msg = 0x7f090025;
        public static final int chat_create_tips = 0x7f090026;
        public static final int actionbar_tab_conversation = 0x7f090027;
        public static final int actionbar_tab_contact = 0x7f090028;

        public static final int kickout = 0x7f090018;
        public static final int action_group_chat = 0x7f090019;
        public static final int action_quit = 0x7f09001a;

        public static final int group_item_unread_tips = 0x7f09003d;
        public static final int chat_item_unread_tips = 0x7f09003c;
        public static final int chat_item_read_tips = 0x7f09003e;
        public static final int load_data = 0x7f090037;
        public static final int load_data1 = 0x7f090038;
        public static final int select_image_dlg_tips = 0x7f09003f;
        public static final int select_image_err_tips = 0x7f090040;
        public static final int menu_conversation_quit = 0x7f090041;
        public static final int message_conversation_quit = 0x7f090042;
        public static final int err_conversation_quit = 0x7f090043;
        public static final int sending = 0x7f090044;
        public static final int send_fail = 0x7f090045;
        public static final int login_timer = 0x7f090046;
        public static final int input_verify_code = 0x7f090047;
        public static final int login_phone_notice = 0x7f090048;

        public static final int create_conversation = 0x7f09004c;
        public static final int free_calling = 0x7f09004d;

        public static final int profile_data_loading = 0x7f09004e;
        public static final int header_edit_profile = 0x7f090059;
        public static final int user_profile_avator = 0x7f090050;
        public static final int user_profile_name = 0x7f090051;
        public static final int user_profile_nick = 0x7f090052;
        public static final int user_profile_gender = 0x7f090053;
        public static final int user_profile_birthday = 0x7f090054;
        public static final int user_profile_mobile = 0x7f090055;
        public static final int user_profile_city = 0x7f090056;
        public static final int user_profile_company = 0x7f090057;
        public static final int user_profile_label = 0x7f090058;
        public static final int nick_default = 0x7f09005c;
        public static final int confirm_ok = 0x7f09005b;
        public static final int in_my_local_contact = 0x7f09005a;

        public static final int profile_nick_hint = 0x7f09005e;
        public static final int profile_nick_not_null = 0x7f09005f;
        public static final int my_profile_label = 0x7f090061;
        public static final int my_profile_company = 0x7f090063;
        public static final int my_profile_city = 0x7f090062;

        public static final int action_setting = 0x7f09001b;
        public static final int calendar_yesterday = 0x7f090033;
        public static final int btn_cancel = 0x7f09001e;
        public static final int action_edit = 0x7f09005d;
        public static final int chat_input_edit_hint = 0x7f09004a;
        public static final int chat_input_button_send = 0x7f09004b;


        public static final int hung_up = 0x7f090065;

        public static final int coming_soon = 0x7f090049;
        public static final int audio_handset_out_ear = 0x7f090073;
        public static final int audio_handset_out_speaker = 0x7f090074;

        public static final int video_is_cancle = 0x7f090070;
        public static final int audio_talking = 0x7f09006f;
        public static final int video_answering = 0x7f09006b;

        public static final int close_tips = 0x7f090003;
        public static final int start_recording = 0x7f090099;

        public final static int send_again = 0x7f090082;
        public final static int voip_hanpup_by = 0x7f09007f;
        public final static int switch_to_handset = 0x7f09008d;

        public static final int add_new_member_error = 0x7f090098;
        public static final int add_new_member_tips = 0x7f090097;
        public static final int audio_duration = 0x7f090084;
        public static final int audio_invite = 0x7f09006d;
        public static final int audio_only = 0x7f090067;
        public static final int audio_only_tip = 0x7f090071;
        public static final int audio_only_tip_other = 0x7f090072;
        public static final int audio_play_err = 0x7f09008f;
        public static final int btn_back = 0x7f09001d;
        public static final int btn_ok = 0x7f09001c;
        public static final int calendar_just_now = 0x7f090036;
        public static final int chat_hint_text = 0x7f09002e;
        public static final int chat_unsupport_message = 0x7f09002f;
        public static final int close_handsfree = 0x7f090075;
        public static final int close_silence = 0x7f090077;
        public static final int cp_tip_unkown_error = 0x7f09007a;
        public static final int delete_promotion = 0x7f09003b;
        public static final int dummy_content = 0x7f090032;
        public static final int handsfree = 0x7f090068;
        public static final int login = 0x7f090005;
        public static final int login_accountHint = 0x7f090006;
        public static final int login_failed = 0x7f09000d;
        public static final int login_invalid_account = 0x7f090009;
        public static final int login_invalid_account_format = 0x7f09000a;
        public static final int login_next = 0x7f09000e;
        public static final int login_passwordHint = 0x7f090007;
        public static final int login_register = 0x7f090008;
        public static final int logining = 0x7f09000b;
        public static final int menu_chat_setting = 0x7f090092;
        public static final int my_profile_nick = 0x7f090060;
        public static final int network_error = 0x7f090001;
        public static final int new_message_notify_content = 0x7f090091;
        public static final int new_message_notify_title = 0x7f090090;
        public static final int open_handsfree = 0x7f090076;
        public static final int open_silence = 0x7f090078;
        public static final int psms_cancel_send = 0x7f09008a;
        public static final int psms_cancel_send_prom = 0x7f09008b;
        public static final int psms_press_for_talking = 0x7f090088;
        public static final int psms_release_for_finish = 0x7f090089;
        public static final int psms_voice_is_to_short = 0x7f09008c;
        public static final int quit_confirm = 0x7f090004;
        public static final int quit_conversation = 0x7f090096;
        public static final int quiting = 0x7f09009a;
        public static final int record_access_denied = 0x7f090087;
        public static final int record_space_not_enough = 0x7f090086;
        public static final int sdcard_unavailable = 0x7f090085;
        public static final int signup = 0x7f09000f;
        public static final int signup_accountHint = 0x7f090010;
        public static final int signup_confirm_passwordHint = 0x7f090012;
        public static final int signup_failed = 0x7f090017;
        public static final int signup_invalid_account = 0x7f090013;
        public static final int signup_invalid_password = 0x7f090014;
        public static final int signup_passwordHint = 0x7f090011;
        public static final int signup_success = 0x7f090016;
        public static final int signuping = 0x7f090015;
        public static final int silence = 0x7f090069;
        public static final int sure = 0x7f090002;
        public static final int switch_to_speaker = 0x7f09008e;
        public static final int title_activity_chat_setting = 0x7f090093;
        public static final int title_activity_main = 0x7f090030;
        public static final int video_call_answer = 0x7f090066;
        public static final int video_invite = 0x7f09006c;
        public static final int video_no_connect = 0x7f090079;
        public static final int video_talking = 0x7f09006e;
        public static final int video_waiting = 0x7f09006a;
        public static final int voice_too_short = 0x7f090083;
        public static final int voip_call_busy = 0x7f09007b;
        public static final int voip_call_fail = 0x7f09007d;
        public static final int voip_call_timeout = 0x7f09007c;
        public static final int voip_interruption_battery_low = 0x7f090081;
        public static final int voip_interruption_phone_in = 0x7f090080;
        public static final int voip_network_disconnect = 0x7f09007e;
    }

    public static final class style {
        /**
         * Application theme.
         */
        public static final int AppTheme = 0x7f0a0001;
        public static final int AppBaseTheme = 0x7f0a0000;
        public static final int LoginFormContainer = 0x7f0a0002;

        public static final int Actionbar_Animation = 0x7f0a0018;
        public static final int ButtonBar = 0x7f0a0008;
        public static final int ButtonBarButton = 0x7f0a0009;
        public static final int ChattingUIFromAvatar = 0x7f0a0010;
        public static final int ChattingUIFromContainer = 0x7f0a000f;
        public static final int ChattingUISendFail = 0x7f0a000e;
        public static final int ChattingUITextBasic = 0x7f0a000a;
        public static final int ChattingUIToContainer = 0x7f0a000b;
        public static final int ChattingUIUnreadText = 0x7f0a000c;
        public static final int ChattingUnReadIcon = 0x7f0a000d;
        public static final int CheckBoxTheme = 0x7f0a0019;
        public static final int FullscreenActionBarStyle = 0x7f0a001b;
        public static final int FullscreenTheme = 0x7f0a0006;
        public static final int LaunchStyle = 0x7f0a001a;
        public static final int MenuTextAppearance = 0x7f0a0015;
        public static final int Theme_Normal = 0x7f0a0007;
        public static final int TitleTextAppearance = 0x7f0a0016;
        public static final int VideoCallNameText = 0x7f0a0012;
        public static final int VideoCallStateText = 0x7f0a0013;
        public static final int VideoCallText = 0x7f0a0014;
        public static final int Widget_Styled_ActionBar = 0x7f0a0017;
        public static final int chat_content_date_style = 0x7f0a0004;
        public static final int chat_text_date_style = 0x7f0a0003;
        public static final int chat_text_name_style = 0x7f0a0005;
        public static final int edittext_style = 0x7f0a0011;

    }

    public static final class layout {
        public static final int actbar_button = 0x7f030001;
        public static final int activity_chat_setting = 0x7f030003;
        public static final int activity_image_shower = 0x7f030009;
        public static final int activity_main = 0x7f03000d;
        public static final int activity_sign_up = 0x7f030014;
        public static final int activity_signin = 0x7f030015;
        public static final int activity_splash = 0x7f030016;
        public static final int activity_user_avatar = 0x7f030019;
        public static final int activity_user_profile = 0x7f03001a;
        public static final int audio_call = 0x7f03001d;
        public static final int audio_call_activity = 0x7f03001e;
        public static final int call_button = 0x7f03001f;
        public static final int chat_avatar_item = 0x7f030020;
        public static final int chat_item_audio_receive = 0x7f030021;
        public static final int chat_item_audio_send = 0x7f030022;
        public static final int chat_item_image_receive = 0x7f030023;
        public static final int chat_item_image_send = 0x7f030024;
        public static final int chat_item_text_receive = 0x7f030025;
        public static final int chat_item_text_send = 0x7f030026;
        public static final int chat_item_text_sysmsg = 0x7f030027;
        public static final int chat_layout = 0x7f030028;
        public static final int chat_list = 0x7f030029;
        public static final int chat_transmitter = 0x7f03002a;
        public static final int chatting_item_split_view = 0x7f03002b;
        public static final int chatting_item_to_status = 0x7f03002c;
        public static final int contact_item = 0x7f030030;
        public static final int contact_list = 0x7f030031;
        public static final int dialog_edit = 0x7f030032;
        public static final int fragment_edit_profile = 0x7f030034;
        public static final int fragment_login = 0x7f030037;
        public static final int fragment_signup = 0x7f03003a;
        public static final int fragment_user_profile = 0x7f03003b;
        public static final int header_my_profile = 0x7f03003f;
        public static final int header_my_profile_unregister = 0x7f030040;
        public static final int header_user_profile = 0x7f030041;
        public static final int header_user_profile_unregistered = 0x7f030042;
        public static final int home_icon_tab = 0x7f030044;
        public static final int item_user_left_profile_cell = 0x7f03004c;
        public static final int item_user_left_profile_cell_no_divider = 0x7f03004d;
        public static final int item_user_profile_cell = 0x7f03004e;
        public static final int item_user_profile_cell_header = 0x7f03004f;
        public static final int item_user_profile_cell_header_temp = 0x7f030050;
        public static final int newchat_layout = 0x7f030060;
        public static final int session_item = 0x7f03006c;
        public static final int session_list = 0x7f03006d;
        public static final int tab_indicator_view = 0x7f030070;
        public static final int wukong_tips_layout = 0x7f03007c;
    }

    public static final class menu {
        public static final int menu_actionbar = 0x7f0b0001;
        public static final int menu_chat_detail = 0x7f0b0002;
        public static final int menu_chat_setting = 0x7f0b0003;
        public static final int menu_edit_profile = 0x7f0b0004;
    }

    public static final class raw {
        public static final int hangup_dudu = 0x7f050001;
        public static final int incoming = 0x7f050002;
        public static final int phone_district = 0x7f050003;
    }

    public static final class styleable {
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int MakeupImageView_colorSelection = 2;
        public static final int MakeupImageView_makeupDirection = 1;
        public static final int MakeupImageView_makeupHeight = 0;
        public static final int PagerSlidingTabStrip_pstsDividerColor = 3;
        public static final int PagerSlidingTabStrip_pstsDividerPadding = 6;
        public static final int PagerSlidingTabStrip_pstsDividerWidth = 1;
        public static final int PagerSlidingTabStrip_pstsIndicatorColor = 0;
        public static final int PagerSlidingTabStrip_pstsIndicatorHeight = 4;
        public static final int PagerSlidingTabStrip_pstsScrollOffset = 8;
        public static final int PagerSlidingTabStrip_pstsShouldExpand = 11;
        public static final int PagerSlidingTabStrip_pstsTabBackground = 9;
        public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight = 7;
        public static final int PagerSlidingTabStrip_pstsTextAllCaps = 12;
        public static final int PagerSlidingTabStrip_pstsUnderlineColor = 2;
        public static final int PagerSlidingTabStrip_pstsUnderlineHeight = 5;
        public static final int PagerSlidingTabStrip_pstsUnderlineResid = 10;
        public static final int ViewPagerIndicator_tabPageIndicatorStyle = 0;
        public static final int[] ButtonBarContainerTheme = {
                0x7f010000, 0x7f010001
        };
        public static final int[] MakeupImageView = {
                0x7f010010, 0x7f010011, 0x7f010012
        };
        public static final int[] PagerSlidingTabStrip = {
                0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
                0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e
        };
        public static final int[] ViewPagerIndicator = {
                0x7f01000f
        };
    }
}
