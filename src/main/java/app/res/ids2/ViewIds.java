/*
 * Holds named int constants, one per view id name, so code can refer to a field instead of a raw
 * number. Unlike DrawableIds, fields are not listed in value order: the first thirteen run from
 * 2131361830 up to 2131362044, then the list restarts at 2131361820. All but two are compile-time
 * constants inlined into callers when those are compiled; the two help-text fields are assigned in
 * a static block and read from this class at run time.
 */
package app.res.ids2;

public final class ViewIds
{
    /**
     * android_pay through android_pay_light_with_border are consecutive, 2131361830 to 2131361833.
     */
    public final static int android_pay = 2131361830;
    public final static int android_pay_dark = 2131361831;
    public final static int android_pay_light = 2131361832;
    public final static int android_pay_light_with_border = 2131361833;
    public final static int buyButton = 2131361859;
    public final static int buy_with_google = 2131361862;
    public final static int classic = 2131361890;
    public final static int donate_with_google = 2131361929;
    public final static int google_wallet_classic = 2131361952;
    public final static int google_wallet_grayscale = 2131361953;
    public final static int google_wallet_monochrome = 2131361954;
    public final static int grayscale = 2131361955;
    public final static int monochrome = 2131362044;
    /**
     * A second ascending sequence starts here at 2131361820, below every value above, so code must
     * not assume that field order matches value order.
     */
    public final static int ad_container = 2131361820;
    public final static int ad_image_view = 2131361821;
    public final static int ad_in_progress_label = 2131361822;
    public final static int ad_label = 2131361823;
    public final static int adjust_height = 2131361825;
    public final static int adjust_width = 2131361826;
    public final static int audio_empty_message = 2131361835;
    public final static int audio_list_view = 2131361836;
    public final static int auto = 2131361837;
    public final static int background_image_view = 2131361838;
    public final static int background_place_holder_image_view = 2131361839;
    public final static int blurred_background_image_view = 2131361842;
    public final static int book_now = 2131361843;
    public final static int button = 2131361852;
    public final static int button_0 = 2131361854;
    public final static int button_1 = 2131361855;
    public final static int button_2 = 2131361856;
    public final static int button_3 = 2131361857;
    public final static int button_play_pause_toggle = 2131361858;
    public final static int buy_now = 2131361860;
    public final static int buy_with = 2131361861;
    /**
     * Nine consecutive values, 2131361872 to 2131361880, one per cast_button_type_ name in
     * alphabetical order.
     */
    public final static int cast_button_type_closed_caption = 2131361872;
    public final static int cast_button_type_custom = 2131361873;
    public final static int cast_button_type_empty = 2131361874;
    public final static int cast_button_type_forward_30_seconds = 2131361875;
    public final static int cast_button_type_mute_toggle = 2131361876;
    public final static int cast_button_type_play_pause_toggle = 2131361877;
    public final static int cast_button_type_rewind_30_seconds = 2131361878;
    public final static int cast_button_type_skip_next = 2131361879;
    public final static int cast_button_type_skip_previous = 2131361880;
    public final static int cast_featurehighlight_view = 2131361883;
    /**
     * Blank finals set in the static block below: the header gets 2131361882 and the body
     * 2131361881, both just under cast_featurehighlight_view at 2131361883. As non-constants they
     * cannot serve as switch case labels, unlike the other fields here.
     */
    public final static int cast_featurehighlight_help_text_header_view;
    public final static int cast_featurehighlight_help_text_body_view;
    /**
     * Runs on class initialization and is the only code in the class; reading a constant field
     * alone does not run it.
     */
    static
    {
        cast_featurehighlight_help_text_header_view = 2131361882;
        cast_featurehighlight_help_text_body_view = 2131361881;
    }
    public final static int cast_notification_id = 2131361884;
    public final static int center = 2131361885;
    public final static int contact = 2131361896;
    public final static int container_all = 2131361898;
    public final static int container_current = 2131361899;
    public final static int controllers = 2131361904;
    public final static int crash_reporting_present = 2131361906;
    public final static int dark = 2131361909;
    public final static int demote_common_words = 2131361912;
    public final static int demote_rfc822_hostnames = 2131361913;
    public final static int donate_with = 2131361928;
    public final static int email = 2131361931;
    public final static int end_text = 2131361934;
    public final static int expanded_controller_layout = 2131361940;
    /**
     * hybrid, at 2131361962, comes before holo_dark and holo_light at 2131361957 and 2131361958,
     * another spot where source order and value order differ.
     */
    public final static int hybrid = 2131361962;
    public final static int holo_dark = 2131361957;
    public final static int holo_light = 2131361958;
    public final static int html = 2131361961;
    public final static int icon_only = 2131361967;
    public final static int icon_uri = 2131361968;
    public final static int icon_view = 2131361969;
    public final static int index_entity_types = 2131362002;
    public final static int instant_message = 2131362004;
    public final static int intent_action = 2131362005;
    public final static int intent_activity = 2131362006;
    public final static int intent_data = 2131362007;
    public final static int intent_data_id = 2131362008;
    public final static int intent_extra_data = 2131362009;
    public final static int large_icon_uri = 2131362017;
    public final static int light = 2131362022;
    public final static int live_stream_indicator = 2131362029;
    public final static int live_stream_seek_bar = 2131362030;
    public final static int loading_indicator = 2131362032;
    public final static int logo_only = 2131362033;
    public final static int match_global_nicknames = 2131362036;
    public final static int match_parent = 2131362037;
    public final static int none = 2131362097;
    public final static int normal = 2131362098;
    public final static int omnibox_title_section = 2131362102;
    public final static int omnibox_url_section = 2131362103;
    /**
     * Eight consecutive values, 2131362111 to 2131362118, for the place_autocomplete_ names in
     * alphabetical order.
     */
    public final static int place_autocomplete_clear_button = 2131362111;
    public final static int place_autocomplete_powered_by_google = 2131362112;
    public final static int place_autocomplete_prediction_primary_text = 2131362113;
    public final static int place_autocomplete_prediction_secondary_text = 2131362114;
    public final static int place_autocomplete_progress = 2131362115;
    public final static int place_autocomplete_search_button = 2131362116;
    public final static int place_autocomplete_search_input = 2131362117;
    public final static int place_autocomplete_separator = 2131362118;
    public final static int plain = 2131362119;
    /**
     * progressBar, 2131362121, is listed before production, 2131362120; slide and selectionDetails
     * below are likewise out of value order.
     */
    public final static int progressBar = 2131362121;
    public final static int production = 2131362120;
    public final static int radio = 2131362124;
    public final static int rfc822 = 2131362129;
    public final static int sandbox = 2131362133;
    public final static int satellite = 2131362134;
    public final static int seek_bar = 2131362156;
    public final static int seek_bar_controls = 2131362157;
    public final static int slide = 2131362165;
    public final static int selectionDetails = 2131362160;
    public final static int standard = 2131362176;
    public final static int start_text = 2131362178;
    public final static int status_text = 2131362180;
    public final static int strict_sandbox = 2131362188;
    public final static int subtitle_view = 2131362192;
    public final static int tab_host = 2131362200;
    public final static int terrain = 2131362205;
    public final static int test = 2131362206;
    public final static int text = 2131362207;
    public final static int text1 = 2131362208;
    public final static int text2 = 2131362209;
    public final static int textTitle = 2131362213;
    public final static int text_empty_message = 2131362221;
    public final static int text_list_view = 2131362223;
    public final static int thing_proto = 2131362227;
    public final static int title_view = 2131362236;
    public final static int toolbar = 2131362237;
    public final static int url = 2131362304;
    public final static int wide = 2131362314;
    /**
     * wrap_content, at 2131362316, holds the largest value here, and no two constants in this
     * class share a value.
     */
    public final static int wrap_content = 2131362316;
}
