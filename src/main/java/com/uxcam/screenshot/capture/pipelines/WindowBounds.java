/*
 * Immutable rectangle given as left and top offsets plus width and height, compared and hashed on
 * all four ints.
 */
package com.uxcam.screenshot.capture.pipelines;

public final class WindowBounds {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public WindowBounds(final int left, final int top, final int width, final int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public final int hashCode() {
        // Starts from left times 31 and folds in top, width and height in that order; for left 10
        // the first term is 310, since Integer.hashCode returns the value itself.
        return Integer.hashCode(this.height) + app.session5.AppComponents.hashInt(this.width, app.session5.AppComponents.hashInt(this.top, Integer.hashCode(this.left) * 31));
    }

    @Override
    public final String toString() {
        // The text begins with BaseWindowBounds, not the class name, so searches in logs must use
        // that prefix.
        return text.TextFormat.concat(new StringBuilder("BaseWindowBounds(left=").append(this.left).append(", top=").append(this.top).append(", width=").append(this.width).append(", height="), this.height, ')');
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WindowBounds)) {
            return false;
        }
        if (this.left != ((WindowBounds) o).left) {
            return false;
        }
        if (this.top != ((WindowBounds) o).top) {
            return false;
        }
        if (this.width != ((WindowBounds) o).width) {
            return false;
        }
        return this.height == ((WindowBounds) o).height;
    }
}
