/*
 * Stateless Analytics subclass exposed only through the shared INSTANCE singleton.
 */
package app.session5;

public final class IdleState3 extends Analytics {
    public static final IdleState3 INSTANCE = new IdleState3();
}
