package com.norvazo.attendancewidget;

public final class R {
    private R() {}

    public static final class color {
        public static int widget_amber = 0x7f030008;
        public static int widget_amber_bg = 0x7f030009;
        public static int widget_bg = 0x7f03000a;
        public static int widget_chip = 0x7f03000b;
        public static int widget_fg = 0x7f03000c;
        public static int widget_green = 0x7f03000d;
        public static int widget_green_bg = 0x7f03000e;
        public static int widget_line = 0x7f03000f;
        public static int widget_pink = 0x7f030010;
        public static int widget_red = 0x7f030011;
        public static int widget_red_bg = 0x7f030012;
        public static int widget_sub = 0x7f030013;
        public static int widget_teal = 0x7f030014;
        public static int widget_teal_bg = 0x7f030015;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        public static int widget_accent_pill_graphite = 0x7f050014;
        public static int widget_accent_pill_navy = 0x7f050015;
        public static int widget_accent_pill_warm = 0x7f050016;
        public static int widget_amber_btn_graphite = 0x7f050017;
        public static int widget_amber_btn_navy = 0x7f050018;
        public static int widget_amber_btn_warm = 0x7f050019;
        public static int widget_amber_tag_graphite = 0x7f05001a;
        public static int widget_amber_tag_navy = 0x7f05001b;
        public static int widget_amber_tag_warm = 0x7f05001c;
        public static int widget_approve_btn_graphite = 0x7f05001d;
        public static int widget_approve_btn_navy = 0x7f05001e;
        public static int widget_approve_btn_warm = 0x7f05001f;
        public static int widget_bg = 0x7f050020;
        public static int widget_bg_graphite = 0x7f050021;
        public static int widget_bg_navy = 0x7f050022;
        public static int widget_bg_warm = 0x7f050023;
        public static int widget_blue_tag_graphite = 0x7f050024;
        public static int widget_blue_tag_navy = 0x7f050025;
        public static int widget_blue_tag_warm = 0x7f050026;
        public static int widget_button_amber_bg = 0x7f050027;
        public static int widget_button_bg = 0x7f050028;
        public static int widget_button_teal_bg = 0x7f050029;
        public static int widget_chip_graphite = 0x7f05002a;
        public static int widget_chip_navy = 0x7f05002b;
        public static int widget_chip_warm = 0x7f05002c;
        public static int widget_danger_button_bg = 0x7f05002d;
        public static int widget_ok_circle_graphite = 0x7f05002e;
        public static int widget_ok_circle_navy = 0x7f05002f;
        public static int widget_ok_circle_warm = 0x7f050030;
        public static int widget_panel_bg = 0x7f050031;
        public static int widget_pill_graphite = 0x7f050032;
        public static int widget_pill_navy = 0x7f050033;
        public static int widget_pill_warm = 0x7f050034;
        public static int widget_refresh_bg = 0x7f050035;
        public static int widget_refresh_graphite = 0x7f050036;
        public static int widget_refresh_navy = 0x7f050037;
        public static int widget_refresh_warm = 0x7f050038;
        public static int widget_reject_btn_graphite = 0x7f050039;
        public static int widget_reject_btn_navy = 0x7f05003a;
        public static int widget_reject_btn_warm = 0x7f05003b;
        public static int widget_slate_tag_graphite = 0x7f05003c;
        public static int widget_slate_tag_navy = 0x7f05003d;
        public static int widget_slate_tag_warm = 0x7f05003e;
        public static int widget_subcard_graphite = 0x7f05003f;
        public static int widget_subcard_navy = 0x7f050040;
        public static int widget_subcard_warm = 0x7f050041;
        public static int widget_teal_btn_graphite = 0x7f050042;
        public static int widget_teal_btn_navy = 0x7f050043;
        public static int widget_teal_btn_warm = 0x7f050044;
        public static int widget_teal_tag_graphite = 0x7f050045;
        public static int widget_teal_tag_navy = 0x7f050046;
        public static int widget_teal_tag_warm = 0x7f050047;
        public static int widget_top_line = 0x7f050048;

        private drawable() {}
    }

    public static final class id {
        public static int admin_chip_overtime = 0x7f060026;
        public static int admin_chip_pending = 0x7f060027;
        public static int admin_chip_timeoff = 0x7f060028;
        public static int admin_chip_users = 0x7f060029;
        public static int admin_pending_empty_bar = 0x7f06002a;
        public static int admin_pending_empty_check = 0x7f06002b;
        public static int admin_pending_empty_text = 0x7f06002c;
        public static int admin_pending_empty_title = 0x7f06002d;
        public static int admin_pending_list = 0x7f06002e;
        public static int admin_pending_list_badge = 0x7f06002f;
        public static int admin_pending_list_card = 0x7f060030;
        public static int admin_pending_list_title = 0x7f060031;
        public static int admin_pending_single_approve = 0x7f060032;
        public static int admin_pending_single_badge = 0x7f060033;
        public static int admin_pending_single_card = 0x7f060034;
        public static int admin_pending_single_kind = 0x7f060035;
        public static int admin_pending_single_reason = 0x7f060036;
        public static int admin_pending_single_reject = 0x7f060037;
        public static int admin_pending_single_section_title = 0x7f060038;
        public static int admin_pending_single_title = 0x7f060039;
        public static int admin_schedule_badge = 0x7f06003a;
        public static int admin_schedule_card = 0x7f06003b;
        public static int admin_schedule_empty = 0x7f06003c;
        public static int admin_schedule_list = 0x7f06003d;
        public static int admin_schedule_title = 0x7f06003e;
        public static int admin_summary_overtime = 0x7f06003f;
        public static int admin_summary_overtime_label = 0x7f060040;
        public static int admin_summary_pending_count = 0x7f060041;
        public static int admin_summary_pending_count_label = 0x7f060042;
        public static int admin_summary_refresh = 0x7f060043;
        public static int admin_summary_root = 0x7f060044;
        public static int admin_summary_timeoff = 0x7f060045;
        public static int admin_summary_timeoff_label = 0x7f060046;
        public static int admin_summary_title = 0x7f060047;
        public static int admin_summary_updated = 0x7f060048;
        public static int admin_summary_users = 0x7f060049;
        public static int admin_summary_users_label = 0x7f06004a;
        public static int member_chip_overtime = 0x7f06005f;
        public static int member_chip_pending = 0x7f060060;
        public static int member_chip_timeoff = 0x7f060061;
        public static int member_schedule_badge = 0x7f060062;
        public static int member_schedule_card = 0x7f060063;
        public static int member_schedule_title = 0x7f060064;
        public static int member_shift_date_1 = 0x7f060065;
        public static int member_shift_date_2 = 0x7f060066;
        public static int member_shift_date_3 = 0x7f060067;
        public static int member_shift_date_4 = 0x7f060068;
        public static int member_shift_grid = 0x7f060069;
        public static int member_shift_slot_1 = 0x7f06006a;
        public static int member_shift_slot_2 = 0x7f06006b;
        public static int member_shift_slot_3 = 0x7f06006c;
        public static int member_shift_slot_4 = 0x7f06006d;
        public static int member_shift_type_1 = 0x7f06006e;
        public static int member_shift_type_2 = 0x7f06006f;
        public static int member_shift_type_3 = 0x7f060070;
        public static int member_shift_type_4 = 0x7f060071;
        public static int member_summary_overtime = 0x7f060072;
        public static int member_summary_overtime_label = 0x7f060073;
        public static int member_summary_pending = 0x7f060074;
        public static int member_summary_pending_label = 0x7f060075;
        public static int member_summary_refresh = 0x7f060076;
        public static int member_summary_root = 0x7f060077;
        public static int member_summary_shifts = 0x7f060078;
        public static int member_summary_timeoff = 0x7f060079;
        public static int member_summary_timeoff_label = 0x7f06007a;
        public static int member_summary_title = 0x7f06007b;
        public static int member_summary_updated = 0x7f06007c;
        public static int overtime_1 = 0x7f060081;
        public static int overtime_2 = 0x7f060082;
        public static int overtime_4 = 0x7f060083;
        public static int overtime_5 = 0x7f060084;
        public static int overtime_6 = 0x7f060085;
        public static int overtime_8 = 0x7f060086;
        public static int overtime_quick_hint = 0x7f060087;
        public static int overtime_quick_root = 0x7f060088;
        public static int overtime_quick_status = 0x7f060089;
        public static int overtime_quick_title = 0x7f06008a;
        public static int overtime_recent_card = 0x7f06008b;
        public static int pending_item_approve = 0x7f06008c;
        public static int pending_item_divider = 0x7f06008d;
        public static int pending_item_info = 0x7f06008e;
        public static int pending_item_kind = 0x7f06008f;
        public static int pending_item_reason = 0x7f060090;
        public static int pending_item_reject = 0x7f060091;
        public static int pending_item_root = 0x7f060092;
        public static int pending_item_title = 0x7f060093;
        public static int shift_badge_day = 0x7f060098;
        public static int shift_badge_night = 0x7f060099;
        public static int shift_badge_other = 0x7f06009a;
        public static int shift_badge_rest = 0x7f06009b;
        public static int shift_group_day = 0x7f06009c;
        public static int shift_group_night = 0x7f06009d;
        public static int shift_group_other = 0x7f06009e;
        public static int shift_group_rest = 0x7f06009f;
        public static int shift_item_date = 0x7f0600a0;
        public static int shift_item_divider = 0x7f0600a1;
        public static int shift_item_root = 0x7f0600a2;
        public static int shift_item_weekday = 0x7f0600a3;
        public static int shift_names_day = 0x7f0600a4;
        public static int shift_names_night = 0x7f0600a5;
        public static int shift_names_other = 0x7f0600a6;
        public static int shift_names_rest = 0x7f0600a7;
        public static int timeoff_1 = 0x7f0600b8;
        public static int timeoff_2 = 0x7f0600b9;
        public static int timeoff_4 = 0x7f0600ba;
        public static int timeoff_8 = 0x7f0600bb;
        public static int timeoff_quick_hint = 0x7f0600bc;
        public static int timeoff_quick_root = 0x7f0600bd;
        public static int timeoff_quick_status = 0x7f0600be;
        public static int timeoff_quick_title = 0x7f0600bf;
        public static int timeoff_recent_card = 0x7f0600c0;

        private id() {}
    }

    public static final class layout {
        public static int admin_pending_list_item = 0x7f080000;
        public static int admin_shift_list_item = 0x7f080001;
        public static int admin_summary_widget = 0x7f080002;
        public static int admin_summary_widget_4x3 = 0x7f080003;
        public static int admin_summary_widget_4x3_preview = 0x7f080004;
        public static int admin_summary_widget_preview = 0x7f080005;
        public static int member_summary_widget = 0x7f080009;
        public static int member_summary_widget_preview = 0x7f08000a;
        public static int overtime_quick_widget = 0x7f080011;
        public static int overtime_quick_widget_preview = 0x7f080012;
        public static int timeoff_quick_widget = 0x7f080013;
        public static int timeoff_quick_widget_preview = 0x7f080014;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int widget_admin_summary = 0x7f090057;
        public static int widget_admin_summary_4x3 = 0x7f090058;
        public static int widget_member_summary = 0x7f090059;
        public static int widget_overtime_quick = 0x7f09005a;
        public static int widget_timeoff_quick = 0x7f09005b;

        private string() {}
    }

    public static final class style {
        public static int Theme_AttendanceWidget = 0x7f0a000a;

        private style() {}
    }

    public static final class xml {
        public static int admin_summary_widget_4x3_info = 0x7f0c0000;
        public static int admin_summary_widget_info = 0x7f0c0001;
        public static int member_summary_widget_info = 0x7f0c0002;
        public static int overtime_quick_widget_info = 0x7f0c0003;
        public static int timeoff_quick_widget_info = 0x7f0c0004;

        private xml() {}
    }
}
