/*
 * Abstract full box with no box type of its own; its static initializer sets the shared default
 * flags constant to zero.
 */
package app.session5;

import java.util.HashSet;

public abstract class AbstractBox extends FullBox {
    public static final int DEFAULT_FLAGS;

    protected AbstractBox() {
        super(null);
    }

    static {
        DEFAULT_FLAGS = 0;
        HashSet allowedSisterBoxes = new HashSet<>();
        allowedSisterBoxes.add(14);
        allowedSisterBoxes.add(15);
    }
}
