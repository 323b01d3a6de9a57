/*
 * A CosElement whose throwUnsupported always throws an UnsupportedOperationException with no
 * message.
 */
package cos;

public final class UnsupportedCosElement extends CosElement
{
    @Override
    public void throwUnsupported()
    {
        throw new UnsupportedOperationException();
    }
}
