/*
 * Stateless Analytics singleton INSTANCE whose toString prints None.
 */
package app.session5;

public final class NoneState extends Analytics {
    public static final NoneState INSTANCE = new NoneState();

    public String toString() {
        return "None";
    }
}
