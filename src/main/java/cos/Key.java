package cos;

/**
 * Name of an entry in a ValueStore.
 */
public final class Key
{
    public static final Key PATH = new Key("D");
    public static final Key TYPE = new Key("S");
    public static final Key SCALE = new Key("W");
    public static final Key SHAPE = new Key("Shape");

    public final String name;

    private Key(String name)
    {
        this.name = name;
    }
}
