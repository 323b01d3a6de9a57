/*
 * Shared SessionState instance whose text form is Proceeding.
 */
package app.session5;

public final class ProceedingState extends SessionState {
    public static final ProceedingState INSTANCE = new ProceedingState();

    @Override
    public final String toString() {
        return "Proceeding";
    }
}
