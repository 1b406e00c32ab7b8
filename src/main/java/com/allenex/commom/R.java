package com.allenex.commom;

public final class R {
    public static final class drawable {
        public static final int audio=0x7f020003;
        public static final int audio_clean=0x7f020004;
        public static final int audio_seekbar=0x7f020005;
        public static final int audio_seekbar_background=0x7f020006;
        public static final int audio_thubm=0x7f020007;
        public static final int ic_launcher=0x7f020041;
        public static final int mc_back=0x7f020047;
        public static final int mc_back_phone=0x7f020048;
        public static final int mc_bf=0x7f020049;
        public static final int mc_bf_phone=0x7f02004a;
        public static final int mc_bg1=0x7f02004b;
        public static final int mc_bg2=0x7f02004c;
        public static final int mc_jdt2=0x7f02004d;
        public static final int mc_jdtt=0x7f02004e;
        public static final int mc_play_back=0x7f02004f;
        public static final int mc_play_back_phone=0x7f020050;
        public static final int mc_play_forword=0x7f020051;
        public static final int mc_play_forword_phone=0x7f020052;
        public static final int mc_sp=0x7f020053;
        public static final int mc_yp=0x7f020054;
        public static final int mc_zt=0x7f020055;
        public static final int mc_zt_phone=0x7f020056;
        public static final int mediacontroller_bg=0x7f020057;
        public static final int mediacontroller_pause01=0x7f020058;
        public static final int mediacontroller_pause02=0x7f020059;
        public static final int mediacontroller_pause_button=0x7f02005a;
        public static final int mediacontroller_play01=0x7f02005b;
        public static final int mediacontroller_play02=0x7f02005c;
        public static final int mediacontroller_play_button=0x7f02005d;
        public static final int mediacontroller_seekbar=0x7f02005e;
        public static final int mediacontroller_seekbar01=0x7f02005f;
        public static final int mediacontroller_seekbar02=0x7f020060;
        public static final int mediacontroller_seekbar_thumb=0x7f020061;
        public static final int progress=0x7f02006e;
        public static final int seekbar_background=0x7f020071;
        public static final int thumb=0x7f02007a;
    }
    public static final class id {
        public static final int audio_seekbar=0x7f0b00b2;
        public static final int btn_audio=0x7f0b00b0;
        public static final int btn_back=0x7f0b00a9;
        public static final int controllerview=0x7f0b00b6;
        public static final int courseView=0x7f0b00ab;
        public static final int mc_title=0x7f0b00aa;
        public static final int mediacontrollerRoot=0x7f0b00a8;
        public static final int mediacontroller_back=0x7f0b00b3;
        public static final int mediacontroller_forward=0x7f0b00b4;
        public static final int mediacontroller_play_pause=0x7f0b00af;
        public static final int mediacontroller_seekbar=0x7f0b00ad;
        public static final int mediacontroller_time_current=0x7f0b00ac;
        public static final int mediacontroller_time_total=0x7f0b00ae;
        public static final int mediacontroller_switch=0x7f0b00b1;
        public static final int mediacontroller_ys=0x7f0b00b5;
        public static final int menu_settings=0x7f0b00c2;
        public static final int update_progress=0x7f0b00b7;
    }
    public static final class layout {
        public static final int activity_main=0x7f030002;
        public static final int mediacontroller=0x7f03001c;
        public static final int mediacontroller4phone=0x7f03001d;
        public static final int softupdate_progress=0x7f03001e;
    }
    public static final class menu {
        public static final int activity_main=0x7f0a0000;
    }
    public static final class raw {
        public static final int libarm=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060007;
        public static final int hello_world=0x7f060008;
        public static final int menu_settings=0x7f060009;
        public static final int mediacontroller_play_pause=0x7f060006;
        public static final int vitamio_init_decoders=0x7f060001;
        public static final int vitamio_name=0x7f060000;
        public static final int vitamio_videoview_error_button=0x7f060005;
        public static final int vitamio_videoview_error_text_invalid_progressive_playback=0x7f060003;
        public static final int vitamio_videoview_error_text_unknown=0x7f060004;
        public static final int vitamio_videoview_error_title=0x7f060002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070007;
        public static final int AppTheme=0x7f070008;
        public static final int Audio_SeekBar=0x7f070005;
        public static final int MediaController_SeekBar=0x7f070004;
        public static final int MediaController_Text=0x7f070006;
        public static final int layout_full=0x7f070000;
        public static final int layout_horizontal=0x7f070002;
        public static final int layout_vertical=0x7f070003;
        public static final int layout_wrap=0x7f070001;
    }
}
