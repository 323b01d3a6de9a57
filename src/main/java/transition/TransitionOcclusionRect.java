/*
 * Value type pairing a rectangle to occlude with a flag saying whether gestures inside it are
 * blocked. Equality, hashing and text form all cover both fields.
 */
package transition;

import android.graphics.Rect;

import text.TextFormat;

public final class TransitionOcclusionRect {
    /**
     * The Rect is stored by reference, and Rect is mutable, so changing it after the object is
     * placed in a hash set or map breaks lookups.
     */
    public final Rect rect;
    public final boolean blockGestures;

    public TransitionOcclusionRect(Rect rect, boolean blockGestures) {
        this.rect = rect;
        this.blockGestures = blockGestures;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransitionOcclusionRect)) {
            return false;
        }
        TransitionOcclusionRect transitionOcclusionRect = (TransitionOcclusionRect) obj;
        // Equal only when both rects have the same four edges by Rect.equals and the gesture flags
        // match.
        if (!this.rect.equals(transitionOcclusionRect.rect) || this.blockGestures != transitionOcclusionRect.blockGestures) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as rect hash times 31 plus Boolean.hashCode, which is 1231 for true
        // and 1237 for false; equal objects therefore always hash alike.
        return Boolean.hashCode(this.blockGestures) + (this.rect.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return TextFormat.concat(new StringBuilder("TransitionOcclusionRect(rect=").append(this.rect).append(", blockGestures="), this.blockGestures, ')');
    }
}
