package fe;

/** HTTP helpers of the request role. */
public final class c_2 {
    /** Headers whose values are masked when a request is printed. */
    public static boolean j(String name) {
        return name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Cookie")
                || name.equalsIgnoreCase("Proxy-Authorization") || name.equalsIgnoreCase("Set-Cookie");
    }
}
