package net.zenritra.barcode;

/**
 * View ID constants. As static final ints they are inlined into the code that uses them when it is
 * compiled. Every value must match the compiled resource table, so a value changed by hand here
 * makes findViewById look up the wrong view or none. Any value edit means rebuilding every caller
 * too.
 */
public final class R$id {
   public static final int add_contact_button = 2131230787;
   public static final int add_wifi_network = 2131230788;
   public static final int copy_text_button = 2131230829;
   public static final int create_button = 2131230830;
   public static final int create_from_application = 2131230831;
   public static final int create_from_clipboard = 2131230832;
   public static final int create_from_contact = 2131230833;
   public static final int create_from_text = 2131230834;
   public static final int exit_button = 2131230860;
   public static final int format_name = 2131230875;
   public static final int google_search_button = 2131230879;
   public static final int grant_permission_button = 2131230880;
   public static final int open_application_button = 2131230949;
   public static final int open_browser_button = 2131230950;
   public static final int open_dial_button = 2131230951;
   public static final int qr_code_image = 2131230964;
   public static final int raw_value = 2131230966;
   public static final int share_email_button = 2131230995;
   public static final int share_sms_button = 2131230996;
   public static final int share_text_button = 2131230997;
   public static final int value_format_name = 2131231067;
   /**
    * The order of entries does not matter, because each view is looked up by name, not by
    * position.
    */
   public static final int edit_text = 2131230854;
   public static final int ad_view = 2131230784;
   public static final int ad_view_container = 2131230785;
   public static final int application_name = 2131230794;
   public static final int camera_preview = 2131230806;
   public static final int container = 2131230823;
   public static final int content_container = 2131230826;
   public static final int coordinator_layout = 2131230828;
   public static final int date = 2131230839;
   public static final int display_value = 2131230850;
   public static final int drawer_layout = 2131230851;
   public static final int format_container = 2131230874;
   public static final int history_empty = 2131230883;
   public static final int history_list = 2131230884;
   public static final int icon = 2131230887;
   public static final int list_view = 2131230903;
   public static final int package_name = 2131230953;
   public static final int progress_bar = 2131230960;
   public static final int progress_container = 2131230962;
   public static final int raw_value_container = 2131230967;
   public static final int root_view = 2131230971;
   public static final int scrim_insets_frame_layout = 2131230977;
   public static final int toolbar = 2131231052;
   public static final int value_format_container = 2131231066;
}
