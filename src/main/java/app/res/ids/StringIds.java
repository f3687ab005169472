/*
 * Maps each string name to a fixed int, and the values rise strictly in declaration order. Most
 * fields are compile-time constants inlined into the classes that read them. Four mr_ names are
 * blank finals whose values come from the static initializer, so reading them goes through this
 * class at run time and runs that block first.
 */
package app.res.ids;

/**
 * String resource ids.
 */
public final class StringIds {

    /**
     * The abc_ names fill one unbroken run of 39 values, 2131820561 through 2131820599, each one
     * above the last.
     */
    public static final int abc_action_bar_home_description = 2131820561;
    public static final int abc_action_bar_up_description = 2131820562;
    public static final int abc_action_menu_overflow_description = 2131820563;
    public static final int abc_action_mode_done = 2131820564;
    public static final int abc_activity_chooser_view_see_all = 2131820565;
    public static final int abc_activitychooserview_choose_application = 2131820566;
    public static final int abc_capital_off = 2131820567;
    public static final int abc_capital_on = 2131820568;
    public static final int abc_font_family_body_1_material = 2131820569;
    public static final int abc_font_family_body_2_material = 2131820570;
    public static final int abc_font_family_button_material = 2131820571;
    public static final int abc_font_family_caption_material = 2131820572;
    public static final int abc_font_family_display_1_material = 2131820573;
    public static final int abc_font_family_display_2_material = 2131820574;
    public static final int abc_font_family_display_3_material = 2131820575;
    public static final int abc_font_family_display_4_material = 2131820576;
    public static final int abc_font_family_headline_material = 2131820577;
    public static final int abc_font_family_menu_material = 2131820578;
    public static final int abc_font_family_subhead_material = 2131820579;
    public static final int abc_font_family_title_material = 2131820580;
    public static final int abc_menu_alt_shortcut_label = 2131820581;
    public static final int abc_menu_ctrl_shortcut_label = 2131820582;
    public static final int abc_menu_delete_shortcut_label = 2131820583;
    public static final int abc_menu_enter_shortcut_label = 2131820584;
    public static final int abc_menu_function_shortcut_label = 2131820585;
    public static final int abc_menu_meta_shortcut_label = 2131820586;
    public static final int abc_menu_shift_shortcut_label = 2131820587;
    public static final int abc_menu_space_shortcut_label = 2131820588;
    public static final int abc_menu_sym_shortcut_label = 2131820589;
    public static final int abc_prepend_shortcut_label = 2131820590;
    public static final int abc_search_hint = 2131820591;
    public static final int abc_searchview_description_clear = 2131820592;
    public static final int abc_searchview_description_query = 2131820593;
    public static final int abc_searchview_description_search = 2131820594;
    public static final int abc_searchview_description_submit = 2131820595;
    public static final int abc_searchview_description_voice = 2131820596;
    public static final int abc_shareactionprovider_share_with = 2131820597;
    public static final int abc_shareactionprovider_share_with_application = 2131820598;
    public static final int abc_toolbar_collapse_description = 2131820599;
    /**
     * Values jump here from 2131820599 to 2131820735. The mr_ run that starts is unbroken up to
     * 2131820758 only after the static block has assigned its four numbers.
     */
    public static final int mr_button_content_description = 2131820735;
    public static final int mr_cast_button_connected = 2131820736;
    public static final int mr_cast_button_connecting = 2131820737;
    public static final int mr_cast_button_disconnected = 2131820738;
    public static final int mr_cast_dialog_title_view_placeholder = 2131820739;
    public static final int mr_chooser_searching = 2131820740;
    public static final int mr_chooser_title = 2131820741;
    public static final int mr_controller_album_art = 2131820742;
    public static final int mr_controller_casting_screen = 2131820743;
    public static final int mr_controller_close_description = 2131820744;
    /**
     * Blank final set to 2131820745 in the static block, which fills the place between
     * mr_controller_close_description at 2131820744 and mr_controller_disconnect at 2131820746.
     * Since it is not a constant expression, it cannot be a switch case label.
     */
    public static final int mr_controller_collapse_group;
    public static final int mr_controller_disconnect = 2131820746;
    /**
     * Likewise assigned later, to 2131820747, between 2131820746 and 2131820748.
     */
    public static final int mr_controller_expand_group;
    public static final int mr_controller_no_info_available = 2131820748;
    public static final int mr_controller_no_media_selected = 2131820749;
    public static final int mr_controller_pause = 2131820750;
    public static final int mr_controller_play = 2131820751;
    public static final int mr_controller_stop = 2131820752;
    public static final int mr_controller_stop_casting = 2131820753;
    public static final int mr_controller_volume_slider = 2131820754;
    public static final int mr_dialog_device_header = 2131820755;
    public static final int mr_dialog_route_header = 2131820756;
    /**
     * These two close the mr_ run at 2131820757 and 2131820758, and both get their values in the
     * static block rather than here.
     */
    public static final int mr_system_route_name;
    public static final int mr_user_route_category_name;
    /**
     * After another gap come two values, 2131820788 and 2131820791, and no field here holds the
     * numbers between them.
     */
    public static final int search_menu_title = 2131820788;
    public static final int status_bar_notification_info_overflow = 2131820791;

    static {
        // Executes once at class initialization and must assign each of the four blank finals
        // exactly once, or the class does not compile. No assignment reads another field, so their
        // order within the block does not change any value.
        mr_controller_collapse_group = 2131820745;
        mr_controller_expand_group = 2131820747;
        mr_system_route_name = 2131820757;
        mr_user_route_category_name = 2131820758;
    }
}
