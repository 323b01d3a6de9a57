/*
 * Exposes a single shared DefaultSessionSink, an IdleStatus2 that adds no members of its own.
 */
package app.session5;

public final class DefaultSessionSink extends IdleStatus2 {
    public static final DefaultSessionSink INSTANCE = new DefaultSessionSink();
}
