package com.daldavel.angryshooter2;

public final class R {
    public static final class anim {
        public static final int logo_show=0x7f040000;
        public static final int t_textshow=0x7f040001;
        public static final int tag_show=0x7f040002;
        public static final int title_show=0x7f040003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ad_bg=0x7f020000;
        public static final int aim_shoot=0x7f020001;
        public static final int background=0x7f020002;
        public static final int bubble_1=0x7f020003;
        public static final int bubble_2=0x7f020004;
        public static final int bubble_3=0x7f020005;
        public static final int bubble_4=0x7f020006;
        public static final int bubble_5=0x7f020007;
        public static final int bubble_6=0x7f020008;
        public static final int bubble_7=0x7f020009;
        public static final int bubble_8=0x7f02000a;
        public static final int bubble_blink=0x7f02000b;
        public static final int bubble_font=0x7f02000c;
        public static final int compressor=0x7f02000d;
        public static final int compressor_body=0x7f02000e;
        public static final int fail_bubble=0x7f02000f;
        public static final int fixed_1=0x7f020010;
        public static final int fixed_2=0x7f020011;
        public static final int fixed_3=0x7f020012;
        public static final int fixed_4=0x7f020013;
        public static final int fixed_5=0x7f020014;
        public static final int fixed_6=0x7f020015;
        public static final int help_btn=0x7f020016;
        public static final int help_btn_prs=0x7f020017;
        public static final int help_btn_style=0x7f020018;
        public static final int hurry=0x7f020019;
        public static final int icon=0x7f02001a;
        public static final int index_background=0x7f02001b;
        public static final int launcher=0x7f02001c;
        public static final int logo=0x7f02001d;
        public static final int lose_panel=0x7f02001e;
        public static final int new_game=0x7f02001f;
        public static final int penguins=0x7f020020;
        public static final int rush_me=0x7f020021;
        public static final int share_btn=0x7f020022;
        public static final int share_btn_prs=0x7f020023;
        public static final int share_btn_style=0x7f020024;
        public static final int soundoff=0x7f020025;
        public static final int soundon=0x7f020026;
        public static final int start_btn=0x7f020027;
        public static final int start_btn_prs=0x7f020028;
        public static final int start_btn_style=0x7f020029;
        public static final int t_text=0x7f02002a;
        public static final int tag=0x7f02002b;
        public static final int title=0x7f02002c;
        public static final int win_panel=0x7f02002d;
    }
    public static final class id {
        public static final int ad_view=0x7f080001;
        public static final int game=0x7f080000;
        public static final int help_btn=0x7f080007;
        public static final int logo=0x7f080009;
        public static final int logo_show_layout=0x7f080008;
        public static final int share_btn=0x7f080006;
        public static final int start_btn=0x7f080005;
        public static final int t_text=0x7f080004;
        public static final int tag=0x7f080003;
        public static final int title=0x7f080002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int start=0x7f030001;
    }
    public static final class raw {
        public static final int applause=0x7f050000;
        public static final int destroy_group=0x7f050001;
        public static final int hurry=0x7f050002;
        public static final int launch=0x7f050003;
        public static final int lose=0x7f050004;
        public static final int newroot_solo=0x7f050005;
        public static final int noh=0x7f050006;
        public static final int rebound=0x7f050007;
        public static final int start=0x7f050008;
        public static final int stick=0x7f050009;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int help=0x7f060009;
        public static final int help_msg=0x7f06000b;
        public static final int help_ok=0x7f06000a;
        public static final int menu_about=0x7f060004;
        public static final int menu_dont_rush_me=0x7f060007;
        public static final int menu_new_game=0x7f060001;
        public static final int menu_rush_me=0x7f060008;
        public static final int menu_sound_off=0x7f060003;
        public static final int menu_sound_on=0x7f060002;
        public static final int menu_touchscreen_aim_then_shoot=0x7f060005;
        public static final int menu_touchscreen_point_to_shoot=0x7f060006;
        public static final int share=0x7f06000c;
        public static final int share_msg=0x7f06000d;
    }
    public static final class style {
        public static final int Theme_IOSched=0x7f070000;
    }
}
