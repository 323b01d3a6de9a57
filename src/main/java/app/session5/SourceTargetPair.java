/*
 * Pairs a TapEvent, stored as sourceRef, with a TouchContext, stored as target. Both are fixed at
 * construction.
 */
package app.session5;

import ec.TapEvent;

public final class SourceTargetPair {
    public final TapEvent sourceRef;
    public final TouchContext target;

    public SourceTargetPair(TapEvent sourceRef, TouchContext target) {
        this.sourceRef = sourceRef;
        this.target = target;
    }
}
