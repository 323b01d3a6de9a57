package mapper.core;

/**
 * Formats property values.
 */
public abstract class Formatter implements FormatterApi {
    /**
     * Formats a property value.
     *
     * @param bean Source bean.
     * @param key Property key.
     * @param data Property value.
     */
    public abstract String format(Object bean, String key, Object data);
}
