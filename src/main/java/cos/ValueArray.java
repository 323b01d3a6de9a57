package cos;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of values (FloatValue, IntValue, nested arrays ...).
 */
public final class ValueArray
{
    public final List<Object> items = new ArrayList<>();

    public void add(Object value)
    {
        items.add(value);
    }

    /** Every item must be an IntValue or a FloatValue. */
    public float[] toFloatArray()
    {
        float[] out = new float[items.size()];
        for (int i = 0; i < out.length; i++)
        {
            Object item = items.get(i);
            out[i] = item instanceof IntValue ? ((IntValue) item).value : ((FloatValue) item).value;
        }
        return out;
    }
}
