/*
 * SessionState with no fields. Every instance equals every other, and all share one hash and one
 * fixed rejection text.
 */
package app.session5;

public final class RejectedState extends SessionState {

    @Override
    public final boolean equals(Object it) {
        if (this == it) {
            return true;
        }
        if (!(it instanceof RejectedState)) {
            return false;
        }
        ((RejectedState) it).getClass();
        return true;
    }

    @Override
    public final int hashCode() {
        return 531086804;
    }

    @Override
    public final String toString() {
        return "Rejected(reason=Cannot restart session being stopped)";
    }
}
