package cos;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by key; setting null removes the entry.
 */
public final class ValueStore
{
    private final Map<Key, Object> items = new HashMap<>();

    public Object getItem(Key key)
    {
        return items.get(key);
    }

    public void setItem(Key key, Object value)
    {
        if (value == null)
        {
            items.remove(key);
        }
        else
        {
            items.put(key, value);
        }
    }

    public String getString(Key key)
    {
        return (String) items.get(key);
    }

    public void setString(Key key, String value)
    {
        setItem(key, value);
    }

    public float getFloat(Key key, float defaultValue)
    {
        Object value = items.get(key);
        if (value instanceof IntValue)
        {
            return ((IntValue) value).value;
        }
        return value instanceof FloatValue ? ((FloatValue) value).value : defaultValue;
    }

    public void setFloat(Key key, float value)
    {
        items.put(key, new FloatValue(value));
    }
}
