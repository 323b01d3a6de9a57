/*
 * Holds integer view identifiers as public mutable static fields, one per view name.
 */
package app.ui2;

public abstract class ViewIds {
    public static int fly_container = 2131230958;
    public static int toolbar = 2131231263;
    public static int btn_back = 2131230854;
    public static int webView = 2131231294;
    public static int tv_switch = 2131231277;
}
