package com.lorratia.idfacebank;

public final class R {

    public static final class anim {
        public static final int push_bottom_in = 2131034118;
        public static final int push_bottom_in2 = 2131034119;
        public static final int push_bottom_out = 2131034120;
    }

    public static final class color {
        public static final int black = 2131165198;
        public static final int blue = 2131165199;
        public static final int commo_text_color = 2131165221;
        public static final int griditems_bg = 2131165220;
        public static final int landscape_background = 2131165216;
        public static final int line = 2131165222;
        public static final int main_app_color = 2131165200;
        public static final int main_relativeLayout_top_color = 2131165197;
        public static final int menu_button_background = 2131165218;
        public static final int missed_calls_background = 2131165215;
        public static final int numpad_background_bottom = 2131165212;
        public static final int numpad_background_dialer = 2131165213;
        public static final int numpad_background_top = 2131165214;
        public static final int red = 2131165185;
        public static final int textColor_black = 2131165195;
        public static final int textColor_blackred = 2131165193;
        public static final int textColor_blue = 2131165194;
        public static final int textColor_green = 2131165190;
        public static final int textColor_lessblue = 2131165196;
        public static final int textColor_red = 2131165191;
        public static final int textColor_white = 2131165192;
        public static final int textColor_zong = 2131165189;
        public static final int text_button = 2131165208;
        public static final int text_button_disabled = 2131165209;
        public static final int text_button_over = 2131165211;
        public static final int text_button_selected = 2131165210;
        public static final int text_contrast = 2131165217;
        public static final int text_default = 2131165203;
        public static final int text_disabled = 2131165204;
        public static final int text_header = 2131165205;
        public static final int text_over = 2131165202;
        public static final int text_selected = 2131165201;
        public static final int text_switch = 2131165207;
        public static final int text_switch_selected = 2131165206;
        public static final int transparent = 2131165184;
        public static final int transparent_color = 2131165219;
        public static final int viewfinder_frame = 2131165187;
        public static final int viewfinder_mask = 2131165188;
        public static final int write = 2131165186;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230720;
        public static final int activity_vertical_margin = 2131230721;
        public static final int app_bottombar_btn_height = 2131230736;
        public static final int app_bottombar_btn_width = 2131230735;
        public static final int app_bottombar_height = 2131230734;
        public static final int app_titileback_marginleft = 2131230732;
        public static final int app_titilerefresh_marginRight = 2131230733;
        public static final int app_title_height = 2131230745;
        public static final int app_titlebar_btnwidth = 2131230738;
        public static final int app_titlebar_height = 2131230731;
        public static final int back_height = 2131230747;
        public static final int back_width = 2131230746;
        public static final int btn_marginLeft = 2131230774;
        public static final int btn_refresh_width = 2131230763;
        public static final int button_textSize = 2131230779;
        public static final int et_marginRight = 2131230777;
        public static final int et_time = 2131230759;
        public static final int img_height = 2131230765;
        public static final int img_marginTop = 2131230773;
        public static final int img_width = 2131230764;
        public static final int linearlayout_height = 2131230771;
        public static final int loan_gridview_columnWidth = 2131230743;
        public static final int loan_gridview_horizontalSpacing = 2131230739;
        public static final int loan_gridview_itemHeght = 2131230744;
        public static final int loan_gridview_paddingSide = 2131230742;
        public static final int loan_gridview_paddingTop = 2131230741;
        public static final int loan_gridview_verticalSpacing = 2131230740;
        public static final int login_btn_height = 2131230725;
        public static final int login_right_margin = 2131230724;
        public static final int login_width = 2131230722;
        public static final int mgr_loan_width = 2131230737;
        public static final int pro_search_height = 2131230749;
        public static final int pro_search_textsize = 2131230750;
        public static final int pro_search_width = 2131230748;
        public static final int product_image_column_width = 2131230729;
        public static final int product_image_height = 2131230730;
        public static final int product_image_margin = 2131230728;
        public static final int product_image_paddingtop = 2131230727;
        public static final int product_image_space = 2131230726;
        public static final int record_time_height = 2131230767;
        public static final int rl_marginTop = 2131230776;
        public static final int scroll_width = 2131230768;
        public static final int seek_bar_width = 2131230766;
        public static final int seekbar_width = 2131230723;
        public static final int sfz_textSize = 2131230780;
        public static final int tablelayout_top = 2131230770;
        public static final int task_modif_height = 2131230762;
        public static final int task_modif_marginBottom = 2131230760;
        public static final int task_modif_marginTop = 2131230761;
        public static final int task_modifsize = 2131230752;
        public static final int task_tip_modifsize = 2131230754;
        public static final int task_title_modifsize = 2131230753;
        public static final int text_marginLeft = 2131230775;
        public static final int title_bar_height = 2131230769;
        public static final int title_textsize = 2131230751;
        public static final int tl_margintop = 2131230755;
        public static final int top_height = 2131230772;
        public static final int tr_margintop = 2131230756;
        public static final int tv_marginLeft = 2131230758;
        public static final int tv_paddingright = 2131230757;
        public static final int tv_textSize = 2131230778;
    }

    public static final class drawable {
        public static final int bg_bombbox = 2130837538;
        public static final int btn_back = 2130837577;
        public static final int btn_cancel = 2130837578;
        public static final int btn_cancel_back = 2130837579;
        public static final int btn_cancel_back_background = 2130837580;
        public static final int btn_cancel_back_press = 2130837581;
        public static final int btn_cancel_pressed = 2130837582;
        public static final int btn_cancel_selector = 2130837583;
        public static final int btn_ok_normal = 2130837588;
        public static final int btn_ok_pressed = 2130837589;
        public static final int btn_ok_selector = 2130837590;
        public static final int btn_shutter_background = 2130837591;
        public static final int btn_shutter_default = 2130837592;
        public static final int btn_shutter_default2 = 2130837593;
        public static final int btn_shutter_pressed = 2130837594;
        public static final int btn_shutter_pressed2 = 2130837595;
        public static final int button_kh = 2130837597;
        public static final int button_kh_ax = 2130837598;
        public static final int dialog_bottom_bg = 2130837643;
        public static final int dialog_bottom_left_bg = 2130837644;
        public static final int dialog_bottom_right_bg = 2130837645;
        public static final int dialog_bottom_right_press_bg = 2130837646;
        public static final int dialog_botton_left_press_bg = 2130837647;
        public static final int dialog_up_bg = 2130837649;
        public static final int guide_bankcard = 2130837831;
        public static final int guide_idcard1 = 2130837833;
        public static final int guide_idcard2 = 2130837834;
        public static final int icon = 2130837846;
        public static final int idcard_back_backcamera = 2130837903;
        public static final int idcard_front_backcamera = 2130837904;
        public static final int mp_bankid_front_backcamera4 = 2130837956;
        public static final int mp_face_id_frontcamera6 = 2130837957;
        public static final int mp_id_front_backcamera4 = 2130837958;
        public static final int next_enable = 2130838010;
        public static final int next_enable_pressed = 2130838011;
        public static final int next_unable = 2130838012;
        public static final int scan_ok = 2130838054;
        public static final int selector_bt_kh = 2130838059;
        public static final int selector_btn_next = 2130838060;
        public static final int watermark_alpha = 2130838131;
        public static final int wms_return = 2130838136;
    }

    public static final class id {
        public static final int action_settings = 2131296883;
        public static final int btn_abcc_back = 2131296765;
        public static final int btn_abcc_goon = 2131296767;
        public static final int btn_aidc_back = 2131296361;
        public static final int btn_aidc_goon = 2131296363;
        public static final int btn_cancel_back = 2131296763;
        public static final int btn_id_back = 2131296356;
        public static final int btn_shutter = 2131296762;
        public static final int btn_start_camera = 2131296770;
        public static final int btn_start_camera0 = 2131296769;
        public static final int btn_start_camera1 = 2131296768;
        public static final int camera_view = 2131296757;
        public static final int content = 2131296560;
        public static final int draw_view = 2131296758;
        public static final int drawrect_view = 2131296759;
        public static final int img_idcard = 2131296355;
        public static final int img_person = 2131296760;
        public static final int img_show = 2131296357;
        public static final int img_show_view = 2131296771;
        public static final int iv_abcc_tip = 2131296766;
        public static final int iv_aidc_tip = 2131296362;
        public static final int iv_scan_ok = 2131296358;
        public static final int linear_imgbtn = 2131296761;
        public static final int myFramelayout = 2131296353;
        public static final int my_content_view = 2131296256;
        public static final int negativeButton = 2131296773;
        public static final int positiveButton = 2131296772;
        public static final int rl_abcc_guide = 2131296764;
        public static final int rl_aidc_guide = 2131296360;
        public static final int self_view = 2131296354;
        public static final int title = 2131296299;
        public static final int toast_tv = 2131296359;
    }

    public static final class layout {
        public static final int activity_idcard_dual_camera = 2130968594;
        public static final int empty_layout = 2130968671;
        public static final int mpjar_activity_camera = 2130968733;
        public static final int mpjar_activity_main = 2130968734;
        public static final int mpjar_dialog_customer = 2130968735;
        public static final int mpjar_dialog_customer2 = 2130968736;
    }

    public static final class menu {
        public static final int main = 2131558400;
    }

    public static final class raw {
        public static final int color_model = 2131099649;
        public static final int haarcascade_eye_tree_eyeglasses = 2131099650;
        public static final int haarcascade_frontalface_alt = 2131099651;
        public static final int haarcascade_mcs_mouth = 2131099652;
        public static final int haarcascade_mcs_nose = 2131099653;
        public static final int svm_data_back = 2131099654;
        public static final int svm_data_front = 2131099655;
        public static final int wms_license = 2131099656;
        public static final int wms_license_so = 2131099657;
    }

    public static final class string {
        public static final int action_settings = 2131361793;
        public static final int app_name = 2131361792;
        public static final int hello_world = 2131361794;
        public static final int start_camera = 2131361797;
        public static final int start_camera0 = 2131361796;
        public static final int start_camera1 = 2131361795;
        public static final int tip = 2131361798;
    }

    public static final class style {
        public static final int AnimBottom = 2131427352;
        public static final int AppBaseTheme = 2131427328;
        public static final int AppTheme = 2131427329;
        public static final int Dialog = 2131427336;
        public static final int Dialog1 = 2131427348;
        public static final int PopupAnimation = 2131427353;
        public static final int app_title_back = 2131427346;
        public static final int app_title_center_text = 2131427351;
        public static final int app_title_text = 2131427345;
        public static final int button_main = 2131427337;
        public static final int content_style1 = 2131427338;
        public static final int content_style2 = 2131427339;
        public static final int content_style3 = 2131427340;
        public static final int content_style4 = 2131427341;
        public static final int content_style5 = 2131427342;
        public static final int content_style6 = 2131427343;
        public static final int content_style7 = 2131427344;
        public static final int input_style0 = 2131427347;
        public static final int intersect_verify_edittext_style = 2131427355;
        public static final int intersect_verify_textview_style = 2131427354;
        public static final int sdw_79351b = 2131427333;
        public static final int sdw_white = 2131427332;
        public static final int text_15_666666_sdw = 2131427335;
        public static final int text_15_ffffff_sdw = 2131427334;
        public static final int text_16_666666 = 2131427331;
        public static final int text_18_ffffff = 2131427330;
        public static final int text_content = 2131427349;
        public static final int text_style = 2131427350;
    }
}
