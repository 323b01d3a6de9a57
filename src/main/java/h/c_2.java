package h;

/** AppCompat R.color ids used by the tint tables; like a library R class, the values are set by the app's build. */
public final class c_2 {
    public static int abc_tint_btn_checkable;
    public static int abc_tint_default;
    public static int abc_tint_edittext;
    public static int abc_tint_seek_thumb;
    public static int abc_tint_spinner;
    public static int abc_tint_switch_track;
}
