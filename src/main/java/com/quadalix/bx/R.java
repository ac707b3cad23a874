package com.quadalix.bx;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}
        public static int bx_slide_in_bottom = 2130771992;
        public static int bx_slide_out_bottom = 2130771993;
    }
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int bx_switch_thumb = 2131034156;
        public static int bx_switch_track = 2131034157;
        public static int white = 2131034885;
    }
    public static final class drawable {
        private drawable() {}
        public static int bx_btn_primary = 2131165313;
        public static int bx_btn_secondary = 2131165314;
        public static int bx_choice_bg = 2131165315;
        public static int bx_connect_btn_bg = 2131165316;
        public static int bx_delete_btn_bg = 2131165317;
        public static int bx_device_item_bg = 2131165318;
        public static int bx_dialog_bg = 2131165319;
        public static int bx_edit_bg = 2131165320;
        public static int bx_group_card_bg = 2131165321;
        public static int bx_ic_back = 2131165322;
        public static int bx_ic_battery = 2131165323;
        public static int bx_ic_battery_empty = 2131165324;
        public static int bx_ic_battery_full = 2131165325;
        public static int bx_ic_battery_high = 2131165326;
        public static int bx_ic_battery_low = 2131165327;
        public static int bx_ic_battery_mid = 2131165328;
        public static int bx_ic_bt = 2131165329;
        public static int bx_ic_chevron = 2131165330;
        public static int bx_ic_choice_check = 2131165331;
        public static int bx_ic_close = 2131165332;
        public static int bx_ic_edit = 2131165333;
        public static int bx_ic_search = 2131165334;
        public static int bx_printer_card_bg = 2131165335;
        public static int bx_printer_niimbot = 2131165336;
        public static int bx_radar_sweep = 2131165337;
        public static int bx_search_center = 2131165338;
        public static int bx_search_halo = 2131165339;
        public static int bx_sheet_bg = 2131165340;
        public static int bx_sheet_bg_gray = 2131165341;
        public static int ic_launcher_foreground = 2131165351;
        public static int ic_launcher_foreground_inset = 2131165352;
        public static int splash_bottom = 2131165432;
        public static int splash_screen = 2131165433;
        public static int splash_world = 2131165434;
    }
    public static final class id {
        private id() {}
        public static int btn_apply = 2131230808;
        public static int btn_cancel = 2131230809;
        public static int btn_disconnect = 2131230810;
        public static int btn_ok = 2131230811;
        public static int btn_test_print = 2131230812;
        public static int et_alias = 2131230880;
        public static int et_height = 2131230881;
        public static int et_width = 2131230882;
        public static int info_scrim = 2131230922;
        public static int info_sheet = 2131230923;
        public static int item_fg = 2131230928;
        public static int iv_back = 2131230930;
        public static int iv_battery = 2131230931;
        public static int iv_check = 2131230932;
        public static int iv_close = 2131230933;
        public static int iv_icon = 2131230934;
        public static int iv_rename = 2131230935;
        public static int ll_connected = 2131230948;
        public static int ll_empty = 2131230949;
        public static int ll_options = 2131230950;
        public static int ps_scrim = 2131231060;
        public static int ps_sheet = 2131231061;
        public static int row_label = 2131231073;
        public static int row_material = 2131231074;
        public static int row_mode = 2131231075;
        public static int row_orientation = 2131231076;
        public static int row_paper_size = 2131231077;
        public static int row_print_settings = 2131231078;
        public static int row_test_print = 2131231079;
        public static int rv_devices = 2131231080;
        public static int sb_density = 2131231084;
        public static int scrim = 2131231087;
        public static int sheet = 2131231106;
        public static int splash = 2131231120;
        public static int sw_conn_sound = 2131231140;
        public static int sw_power_sound = 2131231141;
        public static int swipe = 2131231142;
        public static int swipe_root = 2131231143;
        public static int tv_action = 2131231190;
        public static int tv_auto_off = 2131231191;
        public static int tv_delete = 2131231192;
        public static int tv_density = 2131231193;
        public static int tv_firmware = 2131231194;
        public static int tv_hardware = 2131231195;
        public static int tv_hint_sub = 2131231196;
        public static int tv_hint_title = 2131231197;
        public static int tv_label = 2131231198;
        public static int tv_material = 2131231199;
        public static int tv_message = 2131231200;
        public static int tv_mode = 2131231201;
        public static int tv_name = 2131231202;
        public static int tv_orientation = 2131231203;
        public static int tv_paper_size = 2131231204;
        public static int tv_sn = 2131231205;
        public static int tv_status = 2131231206;
        public static int tv_title = 2131231207;
        public static int v_radar_sweep = 2131231213;
        public static int webView = 2131231221;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_print_settings = 2131427357;
        public static int activity_printer_connect = 2131427358;
        public static int activity_printer_info = 2131427359;
        public static int bx_choice_item = 2131427360;
        public static int bx_dialog_choice = 2131427361;
        public static int bx_dialog_confirm = 2131427362;
        public static int bx_dialog_paper_size = 2131427363;
        public static int bx_dialog_rename = 2131427364;
        public static int bx_printer_item = 2131427365;
        public static int view_splash = 2131427443;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int app_tag = 2131689501;
        public static int home_url = 2131689519;
        public static int notify_pull_url = 2131689622;
        public static int splash_copyright = 2131689634;
    }
    public static final class style {
        private style() {}
        public static int Animation_BxPrinter_BottomSheet = 2131755013;
        public static int BxDialog_BottomSheet = 2131755296;
        public static int BxDialog_Center = 2131755297;
        public static int Theme_BxQuadalix = 2131755556;
        public static int Theme_BxPrinter_BottomSheet = 2131755557;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886080;
    }
}
