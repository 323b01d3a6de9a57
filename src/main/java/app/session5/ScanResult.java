/*
 * Outcome of a check: either allowed with no reason, or rejected with a RejectReason. Equality,
 * hashing and the Result(...) string all cover both fields.
 */
package app.session5;

public final class ScanResult {
    public final boolean allow;
    public final RejectReason reason;

    public ScanResult() {
        this.allow = true;
        this.reason = null;
    }

    /**
     * This constructor always produces a rejected result, with allow set to false even if reason
     * is null.
     */
    public ScanResult(RejectReason reason) {
        this.allow = false;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ScanResult obj) {
                if (this.allow == obj.allow && this.reason == obj.reason) return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(this.allow) * 31;
        RejectReason reason = this.reason;
        // A null reason adds 0, so an allowed result hashes to Boolean.hashCode(true) times 31.
        return hash + (reason == null ? 0 : reason.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder builder = (new StringBuilder("Result(allow=")).append(this.allow).append(", reason=")
                .append(this.reason).append(')');
        String text = builder.toString();
        return text;
    }
}
