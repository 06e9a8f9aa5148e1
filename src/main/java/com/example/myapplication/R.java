package com.example.myapplication;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034854;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_bottom_nav = 2131165306;
        public static int bg_btn_light_blue = 2131165307;
        public static int bg_button_orange = 2131165308;
        public static int bg_card_feature = 2131165309;
        public static int bg_card_white = 2131165310;
        public static int bg_function_card = 2131165311;
        public static int bg_icon_round = 2131165312;
        public static int bg_id_tag = 2131165313;
        public static int bg_input = 2131165314;
        public static int bg_mail_card = 2131165315;
        public static int bg_outline_button = 2131165316;
        public static int bg_quick_btn = 2131165317;
        public static int bg_system_card = 2131165318;
        public static int bg_system_id_tag = 2131165319;
        public static int bg_tab_selected = 2131165320;
        public static int default_avatar = 2131165329;
        public static int fblxgtb = 2131165335;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int ic_placeholder = 2131165349;
        public static int idxgtb = 2131165351;
        public static int logo = 2131165352;
        public static int selector_tab_text = 2131165425;
        public static int xhhqtb = 2131165429;
        public static int yjtb = 2131165430;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_account = 2131230818;
        public static int btn_announcement = 2131230819;
        public static int btn_apply_preset = 2131230820;
        public static int btn_auto_dpi = 2131230821;
        public static int btn_change_password = 2131230822;
        public static int btn_copy_account = 2131230823;
        public static int btn_copy_all = 2131230824;
        public static int btn_copy_email = 2131230825;
        public static int btn_copy_password = 2131230826;
        public static int btn_custom_modify = 2131230827;
        public static int btn_device_id = 2131230828;
        public static int btn_do_login = 2131230829;
        public static int btn_do_register = 2131230830;
        public static int btn_do_reset = 2131230831;
        public static int btn_exit_app = 2131230832;
        public static int btn_get_account = 2131230833;
        public static int btn_get_email = 2131230834;
        public static int btn_infinite_email = 2131230835;
        public static int btn_logout = 2131230836;
        public static int btn_profile_settings = 2131230837;
        public static int btn_qq_group = 2131230838;
        public static int btn_refresh = 2131230839;
        public static int btn_reset_dpi = 2131230840;
        public static int btn_reset_size = 2131230841;
        public static int btn_resolution = 2131230842;
        public static int btn_retry = 2131230843;
        public static int btn_show_login = 2131230844;
        public static int btn_sign_in = 2131230845;
        public static int btn_soft_reboot = 2131230846;
        public static int btn_tutorial = 2131230847;
        public static int btn_update_now = 2131230848;
        public static int btn_user_agreement = 2131230849;
        public static int btn_verify = 2131230850;
        public static int btn_website = 2131230851;
        public static int container_system = 2131230879;
        public static int container_system_id = 2131230880;
        public static int container_user = 2131230881;
        public static int content_container = 2131230884;
        public static int et_account = 2131230936;
        public static int et_answer = 2131230937;
        public static int et_email = 2131230938;
        public static int et_new_password = 2131230939;
        public static int et_password = 2131230940;
        public static int et_security = 2131230941;
        public static int et_username = 2131230942;
        public static int fragment_container = 2131230960;
        public static int guest_view = 2131230972;
        public static int iv_app_icon = 2131230993;
        public static int iv_avatar = 2131230994;
        public static int ll_mail_list = 2131231007;
        public static int progress_bar = 2131231121;
        public static int root_layout = 2131231133;
        public static int scroll_system = 2131231145;
        public static int scroll_system_id = 2131231146;
        public static int scroll_user = 2131231147;
        public static int spinner_dpi = 2131231179;
        public static int spinner_size = 2131231180;
        public static int switch_forgot = 2131231202;
        public static int switch_login = 2131231203;
        public static int switch_register = 2131231204;
        public static int tab_bar = 2131231206;
        public static int tab_home = 2131231207;
        public static int tab_profile = 2131231208;
        public static int tab_system = 2131231209;
        public static int tab_system_id = 2131231210;
        public static int tab_user = 2131231211;
        public static int tv_android_id = 2131231257;
        public static int tv_app_name = 2131231258;
        public static int tv_badge_status = 2131231259;
        public static int tv_countdown = 2131231260;
        public static int tv_current_display = 2131231261;
        public static int tv_edit_btn = 2131231262;
        public static int tv_empty = 2131231263;
        public static int tv_error = 2131231264;
        public static int tv_error_text = 2131231265;
        public static int tv_loading_text = 2131231266;
        public static int tv_mail_title = 2131231267;
        public static int tv_marquee = 2131231268;
        public static int tv_package_name = 2131231269;
        public static int tv_points = 2131231270;
        public static int tv_question = 2131231271;
        public static int tv_update_content = 2131231272;
        public static int tv_update_version = 2131231273;
        public static int tv_usage = 2131231274;
        public static int tv_user_id = 2131231275;
        public static int tv_username = 2131231276;
        public static int tv_warning = 2131231277;
        public static int user_view = 2131231283;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_force_update = 2131427356;
        public static int activity_fourth = 2131427357;
        public static int activity_infinite_email = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_second = 2131427360;
        public static int activity_splash = 2131427361;
        public static int activity_third = 2131427362;
        public static int dialog_captcha = 2131427379;
        public static int dialog_forgot = 2131427380;
        public static int dialog_login = 2131427381;
        public static int dialog_register = 2131427382;
        public static int fragment_home = 2131427383;
        public static int fragment_profile = 2131427384;
        public static int item_app_card = 2131427385;
        public static int item_system_id_card = 2131427386;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyApplication = 2131755128;
        public static int Theme_MyApplication = 2131755634;

        private style() {
        }
    }
}
