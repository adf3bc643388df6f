/*
 * Holds named int constants in the same form as the drawable table, with values rising strictly
 * from top to bottom. mr_controller_collapse_group and mr_controller_expand_group are blank finals
 * set in the static block. Every other field is a compile-time constant, so its number is copied
 * into readers.
 */
package app.resources;

public final class StringIds {
  /**
   * The abc_ fields are 39 consecutive values, from 2131755008 here to 2131755046. The first mr_
   * field then jumps to 2131755151, leaving 104 numbers unused by this class.
   */
  public static final int abc_action_bar_home_description = 2131755008;
  public static final int abc_action_bar_up_description = 2131755009;
  public static final int abc_action_menu_overflow_description = 2131755010;
  public static final int abc_action_mode_done = 2131755011;
  public static final int abc_activity_chooser_view_see_all = 2131755012;
  public static final int abc_activitychooserview_choose_application = 2131755013;
  public static final int abc_capital_off = 2131755014;
  public static final int abc_capital_on = 2131755015;
  public static final int abc_font_family_body_1_material = 2131755016;
  public static final int abc_font_family_body_2_material = 2131755017;
  public static final int abc_font_family_button_material = 2131755018;
  public static final int abc_font_family_caption_material = 2131755019;
  public static final int abc_font_family_display_1_material = 2131755020;
  public static final int abc_font_family_display_2_material = 2131755021;
  public static final int abc_font_family_display_3_material = 2131755022;
  public static final int abc_font_family_display_4_material = 2131755023;
  public static final int abc_font_family_headline_material = 2131755024;
  public static final int abc_font_family_menu_material = 2131755025;
  public static final int abc_font_family_subhead_material = 2131755026;
  public static final int abc_font_family_title_material = 2131755027;
  public static final int abc_menu_alt_shortcut_label = 2131755028;
  public static final int abc_menu_ctrl_shortcut_label = 2131755029;
  public static final int abc_menu_delete_shortcut_label = 2131755030;
  public static final int abc_menu_enter_shortcut_label = 2131755031;
  public static final int abc_menu_function_shortcut_label = 2131755032;
  public static final int abc_menu_meta_shortcut_label = 2131755033;
  public static final int abc_menu_shift_shortcut_label = 2131755034;
  public static final int abc_menu_space_shortcut_label = 2131755035;
  public static final int abc_menu_sym_shortcut_label = 2131755036;
  public static final int abc_prepend_shortcut_label = 2131755037;
  public static final int abc_search_hint = 2131755038;
  public static final int abc_searchview_description_clear = 2131755039;
  public static final int abc_searchview_description_query = 2131755040;
  public static final int abc_searchview_description_search = 2131755041;
  public static final int abc_searchview_description_submit = 2131755042;
  public static final int abc_searchview_description_voice = 2131755043;
  public static final int abc_shareactionprovider_share_with = 2131755044;
  public static final int abc_shareactionprovider_share_with_application = 2131755045;
  public static final int abc_toolbar_collapse_description = 2131755046;
  /**
   * The mr_ run covers 2131755151 to 2131755174, 24 consecutive values across 24 fields, counting
   * the two assigned in the static block.
   */
  public static final int mr_button_content_description = 2131755151;
  public static final int mr_cast_button_connected = 2131755152;
  public static final int mr_cast_button_connecting = 2131755153;
  public static final int mr_cast_button_disconnected = 2131755154;
  public static final int mr_cast_dialog_title_view_placeholder = 2131755155;
  public static final int mr_chooser_searching = 2131755156;
  public static final int mr_chooser_title = 2131755157;
  public static final int mr_controller_album_art = 2131755158;
  public static final int mr_controller_casting_screen = 2131755159;
  public static final int mr_controller_close_description = 2131755160;
  /**
   * A blank static final, so it is not a compile-time constant and cannot serve as a switch case
   * label. The static block gives it 2131755161, the slot between mr_controller_close_description
   * and mr_controller_disconnect.
   */
  public static final int mr_controller_collapse_group;
  public static final int mr_controller_disconnect = 2131755162;
  /**
   * Like mr_controller_collapse_group, this field is assigned only in the static block. It gets
   * 2131755163, keeping the run unbroken.
   */
  public static final int mr_controller_expand_group;
  public static final int mr_controller_no_info_available = 2131755164;
  public static final int mr_controller_no_media_selected = 2131755165;
  public static final int mr_controller_pause = 2131755166;
  public static final int mr_controller_play = 2131755167;
  public static final int mr_controller_stop = 2131755168;
  public static final int mr_controller_stop_casting = 2131755169;
  public static final int mr_controller_volume_slider = 2131755170;
  public static final int mr_dialog_device_header = 2131755171;
  public static final int mr_dialog_route_header = 2131755172;
  public static final int mr_system_route_name = 2131755173;
  public static final int mr_user_route_category_name = 2131755174;
  /**
   * These two stand alone after gaps: 32 numbers lie between mr_user_route_category_name and
   * search_menu_title, and 9 more before status_bar_notification_info_overflow.
   */
  public static final int search_menu_title = 2131755207;
  public static final int status_bar_notification_info_overflow = 2131755217;

  static {
    // These assignments run once, at class initialization. Each field must be assigned here
    // exactly once, or the class does not compile.
    mr_controller_collapse_group = 2131755161;
    mr_controller_expand_group = 2131755163;
  }
}
