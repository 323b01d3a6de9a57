package callback;

import kotlin.jvm.functions.Function3;

/**
 * A function of three arguments: {@link #invoke(Object, Object, Object)} returns the result.
 */
public interface ThreeArgCallback extends Function3<Object, Object, Object, Object> {
}
