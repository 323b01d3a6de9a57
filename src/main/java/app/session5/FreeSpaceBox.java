/*
 * A container box of whatever BoxType is passed in, adding nothing to ContainerBox.
 */
package app.session5;

import mp4.BoxType;

public final class FreeSpaceBox extends ContainerBox {

    /**
     * Creates container box.
     */
    public FreeSpaceBox(BoxType type) {
        super(type);
    }
}
