/*
 * Singleton SessionKey for the idle state, whose string form is Idle.
 */
package app.session5;

public final class IdleState extends SessionKey {

    public static final IdleState INSTANCE = new IdleState();

    @Override
    public final String toString() {
        return "Idle";
    }
}
