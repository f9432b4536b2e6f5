/*
 * Groups resource ids by resource type in nested holder classes, so each id goes to the Resources
 * or View call that takes that type. Every member is a static int, and nothing here resolves or
 * checks an id. A stale value therefore shows up only when the call using it runs, as a
 * Resources.NotFoundException, a null view or the wrong resource. Most fields are initialised
 * constants, but eight blank finals in Strings get their values when Strings is initialised. The
 * nested classes share no state and need no call order.
 */
package net.evnotec.tback.user;

/**
 * Resource ids used by the user module.
 */
public final class UserResources {

    /**
     * These are fixed numbers, not R fields, so they resolve only while they match the ids in the
     * resource table the app is packaged with. Initialised fields are compile-time constants that
     * get inlined into calling classes, so a changed value takes effect there only after those
     * classes are recompiled. These four are view ids, for findViewById.
     */
    public static final class Ids {
        // 屏幕底部按钮控件
        public static final int back_button = 2131689857;
        /**
         * findViewById returns null when the current layout has no view with this id, so a call
         * chained on the result throws NullPointerException once these ids stop matching the
         * layout.
         */
        public static final int button_bar = 2131689856;
        /**
         * Each button has its own id, so each can get its own listener; if two views in one tree
         * shared an id, findViewById would return only the first it meets.
         */
        public static final int next_button = 2131689859;
        public static final int skip_button = 2131689858;
    }

    /**
     * String resource ids, for getString or setText. Fields declared here without a value are
     * assigned in the static block at the end.
     */
    public static final class Strings {
        /**
         * Fields are sorted by name, and in this class the values rise in the same order; keeping
         * a new field in its sorted place keeps the list easy to compare with the resource table.
         */
        public static final int activation_code_already_paste = 2131231546;
        public static final int app_name = 2131231550;
        public static final int auth_code_send = 2131231551;
        public static final int authentication_invalid_des = 2131231552;
        /**
         * back_button_label, next_button_label and skip_button_label are string ids, not the view
         * ids in Ids; giving one of them to findViewById finds no view.
         */
        public static final int back_button_label = 2131231555;
        public static final int bind_imei_after_vip = 2131231556;
        public static final int bind_new_imei_succeed = 2131231557;
        public static final int bind_new_phone_succeed = 2131231558;
        public static final int buy = 2131231559;
        public static final int buy_imei_rebind_count = 2131231560;
        public static final int buy_vip_combo = 2131231561;
        public static final int can_not_bind_imei_without_vip = 2131231562;
        public static final int click_login = 2131231567;
        public static final int click_to_bind_qq = 2131231568;
        public static final int click_to_set_nick_name = 2131231569;
        public static final int commit = 2131231570;
        public static final int confirm_order_before_payment = 2131231571;
        public static final int current_phone_is_not_registered = 2131231573;
        public static final int current_phone_is_registered = 2131231574;
        public static final int des_authentication_failed = 2131231576;
        // 网络错误信息
        public static final int des_authentication_invalid = 2131231577;
        public static final int des_connect_time_out = 2131231578;
        public static final int des_connection_invalid = 2131231579;
        public static final int des_connection_refuse = 2131231580;
        public static final int des_defualt = 2131231581;
        /**
         * The digits belong to these four names, not to their values, so picking one from a number
         * needs an explicit mapping, for example a switch whose cases return these fields.
         */
        public static final int des_error_401 = 2131231582;
        public static final int des_error_403 = 2131231583;
        public static final int des_error_404 = 2131231584;
        public static final int des_error_500 = 2131231585;
        public static final int des_imei_different = 2131231586;
        public static final int different_auth_code = 2131231589;
        /**
         * Assigned in the static block, so unlike its neighbours this is not a compile-time
         * constant: it cannot be a switch case label, and callers read it at run time instead of
         * inlining it.
         */
        public static final int different_psd;
        public static final int empty_auth_code = 2131231593;
        public static final int empty_input = 2131231594;
        /**
         * This field, empty_psd, error_phone_number, psd_contain_space, psd_length_less_six,
         * psd_length_over_twnty and psd_simple are blank finals as well, so what is said of
         * different_psd holds for each of them.
         */
        public static final int empty_phone_number;
        public static final int empty_psd;
        public static final int error_auth_code_formate = 2131231598;
        public static final int error_phone_number;
        public static final int exit_login = 2131231600;
        public static final int forget_psd = 2131231605;
        public static final int get_auth_code_before_register = 2131231610;
        public static final int imei_bind_number = 2131231646;
        public static final int input_new_psd = 2131231649;
        public static final int input_new_psd_again = 2131231650;
        public static final int input_phone = 2131231651;
        public static final int input_psd = 2131231652;
        public static final int input_psd_again = 2131231653;
        public static final int login = 2131231766;
        public static final int login_activity = 2131231767;
        public static final int mode_of_payment = 2131231774;
        public static final int modify_succeed = 2131231775;
        public static final int next = 2131231777;
        public static final int next_button_label = 2131231778;
        public static final int no_bind_count_dialog_msg = 2131231779;
        public static final int no_bind_count_dialog_negative_button = 2131231780;
        public static final int no_bind_count_dialog_positive_button = 2131231781;
        public static final int no_bind_count_dialog_title = 2131231782;
        public static final int normal_user = 2131231786;
        public static final int operation_activation_code_hint = 2131231791;
        public static final int operation_bind_qq_hint = 2131231792;
        public static final int operation_bind_qq_title = 2131231793;
        public static final int operation_modify_nickname_hint = 2131231794;
        public static final int operation_modify_nickname_title = 2131231795;
        public static final int order_confirm = 2131231797;
        public static final int order_history = 2131231798;
        public static final int order_number = 2131231799;
        public static final int overdue_auth_code = 2131231800;
        public static final int pay_after_get_imei = 2131231801;
        public static final int pay_amount = 2131231802;
        public static final int pay_cancel = 2131231803;
        public static final int pay_succeed = 2131231804;
        public static final int pay_type = 2131231805;
        public static final int pay_weixin = 2131231809;
        public static final int pay_zhifubao = 2131231810;
        public static final int please_operate_after_login = 2131231813;
        /**
         * Reading any blank final in Strings makes the JVM initialise Strings and run its static
         * block first. Reading an initialised field such as psd_error is compiled into the caller
         * and never touches Strings.
         */
        public static final int psd_contain_space;
        public static final int psd_error = 2131232096;
        public static final int psd_length_less_six;
        public static final int psd_length_over_twnty;
        public static final int psd_simple;
        public static final int quick_register = 2131232100;
        public static final int rebind_imei = 2131232101;
        public static final int rebind_phone_number = 2131232102;
        public static final int register = 2131232103;
        public static final int register_activity = 2131232104;
        public static final int same_imei = 2131232112;
        public static final int secret_order = 2131232114;
        public static final int select_pay_mode_before_payment = 2131232116;
        public static final int selected = 2131232117;
        public static final int skip_button_label = 2131232157;
        public static final int sure_exit_login = 2131232165;
        public static final int tag_nick_name = 2131232171;
        public static final int tag_phone_imei = 2131232172;
        public static final int tag_phone_number = 2131232173;
        public static final int tag_qq = 2131232174;
        public static final int type_vip_combo = 2131232213;
        public static final int unbound = 2131232266;
        public static final int unselected = 2131232267;
        public static final int user_center = 2131232270;
        public static final int user_data = 2131232271;
        public static final int vip_combo = 2131232276;
        public static final int vip_combo_list = 2131232277;
        public static final int vip_service = 2131232278;
        public static final int vip_user = 2131232279;

        static {
            // Each blank final above must be assigned exactly once here; a missing or repeated
            // assignment does not compile.
            different_psd = 2131231590;
            // A blank final read by simple name inside this block before its assignment does not
            // compile, but one read through a method the block calls would still see 0.
            empty_phone_number = 2131231595;
            empty_psd = 2131231596;
            error_phone_number = 2131231599;
            psd_contain_space = 2131232095;
            psd_length_less_six = 2131232097;
            psd_length_over_twnty = 2131232098;
            psd_simple = 2131232099;
        }
    }

    /**
     * Drawable ids, for getDrawable or setBackgroundResource.
     */
    public static final class Drawables {
        /**
         * Drawables loaded from one resource share their constant state, so call mutate() on one
         * before changing it, or the change shows in the other copies.
         */
        public static final int input_bg = 2130837597;
        public static final int yw_1222_0335 = 2130837633;
    }

    /**
     * Layout id, for inflating a view or for setContentView.
     */
    public static final class Layouts {
        /**
         * Both setContentView and LayoutInflater.inflate throw Resources.NotFoundException when no
         * layout has this id, so a stale value fails at once.
         */
        public static final int preference_list_fragment = 2130968690;
    }

    /**
     * Style id; use it only where a style resource is taken.
     */
    public static final class Styles {
        /**
         * Styles are taken through defStyleRes arguments or obtainStyledAttributes, not through
         * getString or findViewById, which would look for another resource type.
         */
        public static final int preference_fragment_scrollbarStyle = 2131755017;
    }

    /**
     * Dimension ids; getDimensionPixelSize turns them into pixels for the current screen density.
     */
    public static final class Dimens {
        /**
         * getDimensionPixelSize rounds and gives at least one pixel for a non-zero size,
         * getDimensionPixelOffset truncates, and getDimension keeps the float, so sizes taken from
         * different calls may not add up exactly.
         */
        public static final int activity_bar_height = 2131427406;
        public static final int activity_bar_icon_size = 2131427407;
        public static final int activity_bar_normal_margin = 2131427408;
        public static final int activity_bar_text_size = 2131427409;
        public static final int activity_horizontal_margin = 2131427410;
        public static final int activity_vertical_margin = 2131427411;
        public static final int fab_margin = 2131427426;
        public static final int item_height = 2131427435;
        public static final int item_mar_top = 2131427436;
        public static final int item_mar_top_add_item = 2131427437;
        public static final int list_image_size = 2131427438;
        public static final int list_item_height = 2131427439;
        public static final int list_text_margin_top = 2131427440;
        public static final int main_item_height = 2131427441;
        public static final int preference_fragment_padding_bottom = 2131427454;
        public static final int preference_fragment_padding_side = 2131427455;
    }

    /**
     * Color ids; resolve them with getColor first, because the id itself is not a color value and
     * would draw a wrong color if used directly.
     */
    public static final class Colors {
        /**
         * ContextCompat.getColor calls Resources.getColor with or without a Theme argument as the
         * API level allows, since the Theme overload exists only from API 23.
         */
        public static final int activity_background_color = 2131623944;
        public static final int activity_bar_text_color = 2131623945;
        public static final int background_black = 2131623946;
        public static final int background_white = 2131623951;
        /**
         * These three are color resources, so getColor returns their fixed values, not whatever
         * the current theme sets for the theme attributes of the same names.
         */
        public static final int colorAccent = 2131623964;
        public static final int colorPrimary = 2131623965;
        public static final int colorPrimaryDark = 2131623966;
        public static final int item_background_color = 2131623983;
        public static final int list_background_color = 2131623985;
        public static final int list_background_white = 2131623986;
        public static final int list_progressbar_color = 2131623987;
        public static final int list_text_color_deep = 2131623988;
        public static final int list_text_color_shallow = 2131623989;
        public static final int text_color = 2131624028;
    }
}
