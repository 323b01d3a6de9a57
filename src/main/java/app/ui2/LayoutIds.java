/*
 * Holds integer layout resource identifiers as public mutable static fields.
 */
package app.ui2;

public abstract class LayoutIds {
    public static int activity_custom_web = 2131427356;
    public static int authsdk_widget_custom_layout = 2131427361;
    public static int custom_full_port = 2131427365;
}
