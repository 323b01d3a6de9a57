/*
 * Value record of a PixelCopyException with an error code and an attempt count, equal to any other
 * FailureResult whose three fields all match.
 */
package com.uxcam.screenshot.capture.pipelines;

public final class FailureResult extends com.bumptech.glide.d_2 {
    public final PixelCopyException exception;
    public final int errorCode;
    public final int attemptCount;

    public FailureResult(final PixelCopyException exception, final int errorCode, final int attemptCount) {
        this.exception = exception;
        this.errorCode = errorCode;
        this.attemptCount = attemptCount;
    }

    @Override
    public final boolean equals(final Object o) {
        // exception is dereferenced here and in hashCode, so it must not be null.
        return this == o || (o instanceof FailureResult && this.exception.equals(((FailureResult) o).exception) && this.errorCode == ((FailureResult) o).errorCode && this.attemptCount == ((FailureResult) o).attemptCount);
    }

    @Override
    public final int hashCode() {
        // Folds in exception, errorCode and attemptCount, the same fields equals compares, so
        // equal results share a hash.
        return Integer.hashCode(this.attemptCount) + app.session5.AppComponents.hashInt(this.errorCode, this.exception.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return text.TextFormat.concat(new StringBuilder("Failure(exception=").append(this.exception).append(", errorCode=").append(this.errorCode).append(", attemptCount="), this.attemptCount, ')');
    }
}
