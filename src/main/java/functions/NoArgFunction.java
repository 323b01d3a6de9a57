package functions;

import kotlin.jvm.functions.Function0;

/**
 * A function of no arguments: {@link #invoke()} returns the result.
 */
public interface NoArgFunction extends Function0<Object> {
}
