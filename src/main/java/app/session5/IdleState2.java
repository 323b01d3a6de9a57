/*
 * Single shared instance of a field-less IdleStatus2 subtype, reached through INSTANCE.
 */
package app.session5;

public final class IdleState2 extends IdleStatus2 {
    public static final IdleState2 INSTANCE = new IdleState2();
}
