/*
 * Holds named int constants, one per drawable name, so code can refer to a field instead of a raw
 * number. All but one are compile-time constants that javac copies into any class reading them, so
 * a changed value reaches callers only after they are recompiled. The exception,
 * common_full_open_on_phone, is assigned in a static initializer and is read from this class at
 * run time. Values form ascending runs of consecutive integers, and names are alphabetical within
 * each run.
 */
package app.res.ids2;

/**
 * Final and made of static fields only, so instances would carry no state and the class can't be
 * extended.
 */
public final class DrawableIds
{
    /**
     * Blank final: the static block below must assign it exactly once. Its value is not a constant
     * expression, so it is not inlined into callers and cannot appear as a switch case label,
     * unlike every other field here.
     */
    public final static int common_full_open_on_phone;
    static
    {
        // Runs when the class is initialized; reading one of the constant fields alone does not
        // trigger it, because their values are already inlined.
        common_full_open_on_phone = 2131230885;
    }
    /**
     * Start of an unbroken run: each following cast_ constant is one more than the one before,
     * from 2131230831 to 2131230884 for cast_skip_ad_label_border, 54 values. The static-block
     * value 2131230885 continues it, and no two constants in this class share a value.
     */
    public final static int cast_abc_scrubber_control_off_mtrl_alpha = 2131230831;
    public final static int cast_abc_scrubber_control_to_pressed_mtrl_000 = 2131230832;
    public final static int cast_abc_scrubber_control_to_pressed_mtrl_005 = 2131230833;
    public final static int cast_abc_scrubber_primary_mtrl_alpha = 2131230834;
    public final static int cast_album_art_placeholder = 2131230835;
    public final static int cast_album_art_placeholder_large = 2131230836;
    public final static int cast_expanded_controller_actionbar_bg_gradient_light = 2131230837;
    public final static int cast_expanded_controller_bg_gradient_light = 2131230838;
    public final static int cast_expanded_controller_seekbar_thumb = 2131230839;
    public final static int cast_expanded_controller_seekbar_track = 2131230840;
    public final static int cast_ic_expanded_controller_closed_caption = 2131230841;
    public final static int cast_ic_expanded_controller_forward30 = 2131230842;
    public final static int cast_ic_expanded_controller_mute = 2131230843;
    public final static int cast_ic_expanded_controller_pause = 2131230844;
    public final static int cast_ic_expanded_controller_play = 2131230845;
    public final static int cast_ic_expanded_controller_rewind30 = 2131230846;
    public final static int cast_ic_expanded_controller_skip_next = 2131230847;
    public final static int cast_ic_expanded_controller_skip_previous = 2131230848;
    public final static int cast_ic_expanded_controller_stop = 2131230849;
    public final static int cast_ic_mini_controller_closed_caption = 2131230850;
    public final static int cast_ic_mini_controller_forward30 = 2131230851;
    public final static int cast_ic_mini_controller_mute = 2131230852;
    public final static int cast_ic_mini_controller_pause = 2131230853;
    public final static int cast_ic_mini_controller_pause_large = 2131230854;
    public final static int cast_ic_mini_controller_play = 2131230855;
    public final static int cast_ic_mini_controller_play_large = 2131230856;
    public final static int cast_ic_mini_controller_rewind30 = 2131230857;
    public final static int cast_ic_mini_controller_skip_next = 2131230858;
    public final static int cast_ic_mini_controller_skip_prev = 2131230859;
    public final static int cast_ic_mini_controller_stop = 2131230860;
    public final static int cast_ic_mini_controller_stop_large = 2131230861;
    public final static int cast_ic_notification_0 = 2131230862;
    public final static int cast_ic_notification_1 = 2131230863;
    public final static int cast_ic_notification_2 = 2131230864;
    public final static int cast_ic_notification_connecting = 2131230865;
    public final static int cast_ic_notification_disconnect = 2131230866;
    public final static int cast_ic_notification_forward = 2131230867;
    public final static int cast_ic_notification_forward10 = 2131230868;
    public final static int cast_ic_notification_forward30 = 2131230869;
    public final static int cast_ic_notification_on = 2131230870;
    public final static int cast_ic_notification_pause = 2131230871;
    public final static int cast_ic_notification_play = 2131230872;
    public final static int cast_ic_notification_rewind = 2131230873;
    public final static int cast_ic_notification_rewind10 = 2131230874;
    public final static int cast_ic_notification_rewind30 = 2131230875;
    public final static int cast_ic_notification_skip_next = 2131230876;
    public final static int cast_ic_notification_skip_prev = 2131230877;
    public final static int cast_ic_notification_small_icon = 2131230878;
    public final static int cast_ic_notification_stop_live_stream = 2131230879;
    public final static int cast_ic_stop_circle_filled_grey600 = 2131230880;
    public final static int cast_ic_stop_circle_filled_white = 2131230881;
    public final static int cast_mini_controller_gradient_light = 2131230882;
    public final static int cast_mini_controller_progress_drawable = 2131230883;
    public final static int cast_skip_ad_label_border = 2131230884;
    /**
     * Twenty values, 2131230886 through 2131230905, directly after common_full_open_on_phone; the
     * text variants start at 2131230896, ten after the first icon variant.
     */
    public final static int common_google_signin_btn_icon_dark = 2131230886;
    public final static int common_google_signin_btn_icon_dark_disabled = 2131230887;
    public final static int common_google_signin_btn_icon_dark_focused = 2131230888;
    public final static int common_google_signin_btn_icon_dark_normal = 2131230889;
    public final static int common_google_signin_btn_icon_dark_pressed = 2131230890;
    public final static int common_google_signin_btn_icon_light = 2131230891;
    public final static int common_google_signin_btn_icon_light_disabled = 2131230892;
    public final static int common_google_signin_btn_icon_light_focused = 2131230893;
    public final static int common_google_signin_btn_icon_light_normal = 2131230894;
    public final static int common_google_signin_btn_icon_light_pressed = 2131230895;
    public final static int common_google_signin_btn_text_dark = 2131230896;
    public final static int common_google_signin_btn_text_dark_disabled = 2131230897;
    public final static int common_google_signin_btn_text_dark_focused = 2131230898;
    public final static int common_google_signin_btn_text_dark_normal = 2131230899;
    public final static int common_google_signin_btn_text_dark_pressed = 2131230900;
    public final static int common_google_signin_btn_text_light = 2131230901;
    public final static int common_google_signin_btn_text_light_disabled = 2131230902;
    public final static int common_google_signin_btn_text_light_focused = 2131230903;
    public final static int common_google_signin_btn_text_light_normal = 2131230904;
    public final static int common_google_signin_btn_text_light_pressed = 2131230905;
    /**
     * The values jump by 210, from 2131230905 to 2131231115, so nothing in this class lies in
     * between; the four ic_plusone constants run from 2131231115 to 2131231118.
     */
    public final static int ic_plusone_medium_off_client = 2131231115;
    public final static int ic_plusone_small_off_client = 2131231116;
    public final static int ic_plusone_standard_off_client = 2131231117;
    public final static int ic_plusone_tall_off_client = 2131231118;
    /**
     * places_ and powered_by_ constants form one run, 2131231214 to 2131231217, after a jump of 96
     * from the end of the ic_plusone run.
     */
    public final static int places_ic_clear = 2131231214;
    public final static int places_ic_search = 2131231215;
    public final static int powered_by_google_dark = 2131231216;
    public final static int powered_by_google_light = 2131231217;
    /**
     * The quantum_ run starts at 2131231220, skipping 2131231218 and 2131231219, and ends at
     * 2131231260: 41 consecutive values in name order.
     */
    public final static int quantum_ic_art_track_grey600_48 = 2131231220;
    public final static int quantum_ic_bigtop_updates_white_24 = 2131231221;
    public final static int quantum_ic_cast_connected_white_24 = 2131231222;
    public final static int quantum_ic_cast_white_36 = 2131231223;
    public final static int quantum_ic_clear_white_24 = 2131231224;
    public final static int quantum_ic_closed_caption_grey600_36 = 2131231225;
    public final static int quantum_ic_closed_caption_white_36 = 2131231226;
    public final static int quantum_ic_forward_10_white_24 = 2131231227;
    public final static int quantum_ic_forward_30_grey600_36 = 2131231228;
    public final static int quantum_ic_forward_30_white_24 = 2131231229;
    public final static int quantum_ic_forward_30_white_36 = 2131231230;
    public final static int quantum_ic_keyboard_arrow_down_white_36 = 2131231231;
    public final static int quantum_ic_pause_circle_filled_grey600_36 = 2131231232;
    public final static int quantum_ic_pause_circle_filled_white_36 = 2131231233;
    public final static int quantum_ic_pause_grey600_36 = 2131231234;
    /**
     * Sizes of one icon sit side by side, e.g. the grey600 pause icon at _36 is 2131231234 and at
     * _48 is 2131231235, because the size suffix is part of the sorted name.
     */
    public final static int quantum_ic_pause_grey600_48 = 2131231235;
    public final static int quantum_ic_pause_white_24 = 2131231236;
    public final static int quantum_ic_play_arrow_grey600_36 = 2131231237;
    public final static int quantum_ic_play_arrow_grey600_48 = 2131231238;
    public final static int quantum_ic_play_arrow_white_24 = 2131231239;
    public final static int quantum_ic_play_circle_filled_grey600_36 = 2131231240;
    public final static int quantum_ic_play_circle_filled_white_36 = 2131231241;
    public final static int quantum_ic_refresh_white_24 = 2131231242;
    public final static int quantum_ic_replay_10_white_24 = 2131231243;
    public final static int quantum_ic_replay_30_grey600_36 = 2131231244;
    public final static int quantum_ic_replay_30_white_24 = 2131231245;
    public final static int quantum_ic_replay_30_white_36 = 2131231246;
    public final static int quantum_ic_replay_white_24 = 2131231247;
    public final static int quantum_ic_skip_next_grey600_36 = 2131231248;
    public final static int quantum_ic_skip_next_white_24 = 2131231249;
    public final static int quantum_ic_skip_next_white_36 = 2131231250;
    public final static int quantum_ic_skip_previous_grey600_36 = 2131231251;
    public final static int quantum_ic_skip_previous_white_24 = 2131231252;
    public final static int quantum_ic_skip_previous_white_36 = 2131231253;
    public final static int quantum_ic_stop_grey600_36 = 2131231254;
    public final static int quantum_ic_stop_grey600_48 = 2131231255;
    public final static int quantum_ic_stop_white_24 = 2131231256;
    public final static int quantum_ic_volume_off_grey600_36 = 2131231257;
    public final static int quantum_ic_volume_off_white_36 = 2131231258;
    public final static int quantum_ic_volume_up_grey600_36 = 2131231259;
    public final static int quantum_ic_volume_up_white_36 = 2131231260;
}
