/*
 * Function descriptor that extends the callable contract with modifier queries for external,
 * infix, inline, operator and suspend.
 */
package reflect;

import core.FunctionMarker;

public interface KotlinFunction extends Callable, FunctionMarker {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
