package webview.flow;

import com.google.common.base.o_2;

/**
 * Symbols shared between coroutine callbacks and handlers.
 */
public abstract class CoroutineSymbols {
    /**
     * This marker is created once and shared, so every user sees the same instance.
     */
    public static final o_2 NO_OWNER = new o_2("NO_OWNER", 6);
}
