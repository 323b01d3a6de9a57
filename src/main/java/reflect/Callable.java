/*
 * Reflective view of a callable declaration: invoke it by position or by a parameter map, and
 * inspect its parameters, return type, type parameters, visibility and modifiers.
 */
package reflect;

import java.util.List;
import java.util.Map;

public interface Callable extends Annotated {
    Object call(Object... objArr);

    Object callBy(Map map);

    List getParameters();

    CapturedFrame getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();
}
