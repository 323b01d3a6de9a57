/*
 * Shared status singleton whose toString prints AlreadyStopping and holds no state.
 */
package app.session5;

public final class AlreadyStoppingState extends SessionStatus {
    public static final AlreadyStoppingState INSTANCE = new AlreadyStoppingState();

    public String toString() {
        return "AlreadyStopping";
    }
}
