package mapper.core;

/**
 * Invokes property values.
 */
public abstract class Invoker implements InvokerApi {
    /**
     * Invoker API.
     *
     * @param bean Source bean.
     * @param key Property key.
     * @param data New value.
     */
    public abstract Object invoke(Object bean, String key, Object data);
}
