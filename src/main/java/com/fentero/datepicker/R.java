package com.fentero.datepicker;

public final class R {
    public static final class anim {
        public static final int pophidden_anim=0x7f040001;
        public static final int popshow_anim=0x7f040002;
    }
    public static final class color {
        public static final int province_line_border=0x7f060080;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070004;
        public static final int activity_vertical_margin=0x7f070003;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02006b;
        public static final int wheel_bg=0x7f0200ff;
        public static final int wheel_val=0x7f020100;
    }
    public static final class id {
        public static final int action_settings=0x7f0801a2;
        public static final int cancle=0x7f080140;
        public static final int day=0x7f08019d;
        public static final int min=0x7f080142;
        public static final int month=0x7f08019c;
        public static final int ok=0x7f080141;
        public static final int sec=0x7f080143;
        public static final int time=0x7f08013d;
        public static final int year=0x7f08019b;
    }
    public static final class layout {
        public static final int jtm_wheel_date_picker_active=0x7f030052;
        public static final int wheel_date_picker=0x7f030079;
        public static final int wheel_date_picker_active=0x7f03007a;
        public static final int wheel_person_picker=0x7f03007b;
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
    }
    public static final class string {
        public static final int action_settings=0x7f090095;
        public static final int app_name=0x7f090000;
        public static final int hello_world=0x7f090094;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int mypopwindow_anim_style=0x7f0a0022;
    }
}
