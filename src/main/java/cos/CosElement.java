package cos;

public abstract class CosElement
{
    public abstract void throwUnsupported();
}
