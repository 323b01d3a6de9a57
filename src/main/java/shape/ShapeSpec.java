package shape;

import cos.ValueArray;

public final class ShapeSpec {
    public final ValueArray array;

    public ShapeSpec(ValueArray array) {
        this.array = array;
    }
}
