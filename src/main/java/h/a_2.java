package h;

/** AppCompat R.attr ids used by the tint tables; like a library R class, the values are set by the app's build. */
public final class a_2 {
    public static int colorAccent;
    public static int colorButtonNormal;
    public static int colorControlActivated;
    public static int colorControlHighlight;
    public static int colorControlNormal;
    public static int colorSwitchThumbNormal;
}
