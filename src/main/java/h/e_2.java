package h;

/** AppCompat R.drawable ids used by the tint tables; like a library R class, the values are set by the app's build. */
public final class e_2 {
    public static int abc_ab_share_pack_mtrl_alpha;
    public static int abc_btn_borderless_material;
    public static int abc_btn_check_material;
    public static int abc_btn_check_material_anim;
    public static int abc_btn_colored_material;
    public static int abc_btn_default_mtrl_shape;
    public static int abc_btn_radio_material;
    public static int abc_btn_radio_material_anim;
    public static int abc_cab_background_internal_bg;
    public static int abc_cab_background_top_mtrl_alpha;
    public static int abc_edit_text_material;
    public static int abc_ic_commit_search_api_mtrl_alpha;
    public static int abc_ic_menu_copy_mtrl_am_alpha;
    public static int abc_ic_menu_cut_mtrl_alpha;
    public static int abc_ic_menu_paste_mtrl_am_alpha;
    public static int abc_ic_menu_selectall_mtrl_alpha;
    public static int abc_ic_menu_share_mtrl_alpha;
    public static int abc_menu_hardkey_panel_mtrl_mult;
    public static int abc_popup_background_mtrl_mult;
    public static int abc_seekbar_thumb_material;
    public static int abc_seekbar_tick_mark_material;
    public static int abc_spinner_mtrl_am_alpha;
    public static int abc_spinner_textfield_background_material;
    public static int abc_star_black_48dp;
    public static int abc_star_half_black_48dp;
    public static int abc_switch_thumb_material;
    public static int abc_switch_track_mtrl_alpha;
    public static int abc_tab_indicator_material;
    public static int abc_text_cursor_material;
    public static int abc_text_select_handle_left_mtrl;
    public static int abc_text_select_handle_middle_mtrl;
    public static int abc_text_select_handle_right_mtrl;
    public static int abc_textfield_activated_mtrl_alpha;
    public static int abc_textfield_default_mtrl_alpha;
    public static int abc_textfield_search_activated_mtrl_alpha;
    public static int abc_textfield_search_default_mtrl_alpha;
    public static int abc_textfield_search_material;
}
