package cos;

public final class IntValue
{
    public static final IntValue PATH_DEFAULT = new IntValue(3);
    public static final IntValue SHAPE_DEFAULT = new IntValue(0);

    public final int value;

    public IntValue(int value)
    {
        this.value = value;
    }
}
