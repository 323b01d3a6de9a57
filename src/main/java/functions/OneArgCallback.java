package functions;

import kotlin.jvm.functions.Function1;

/**
 * A function of one argument: {@link #invoke(Object)} takes the argument and returns the result.
 */
public interface OneArgCallback extends Function1<Object, Object> {
}
