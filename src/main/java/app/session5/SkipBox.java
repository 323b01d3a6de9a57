/*
 * A container box of whatever BoxType is passed in, adding nothing to ContainerBox.
 */
package app.session5;

import mp4.BoxType;

public final class SkipBox extends ContainerBox {

    /**
     * Creates container box.
     */
    public SkipBox(BoxType type) {
        super(type);
    }
}
