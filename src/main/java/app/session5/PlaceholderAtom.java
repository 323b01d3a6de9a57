/*
 * Container box of a caller-chosen type that adds no behaviour of its own.
 */
package app.session5;

import mp4.BoxType;

public final class PlaceholderAtom extends ContainerBox {
    public PlaceholderAtom(BoxType type) {
        super(type);
    }
}
