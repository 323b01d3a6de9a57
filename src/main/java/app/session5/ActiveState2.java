/*
 * Single shared instance of a field-less IdleStatus2 subtype, reached through INSTANCE.
 */
package app.session5;

public final class ActiveState2 extends IdleStatus2 {
    public static final ActiveState2 INSTANCE = new ActiveState2();
}
