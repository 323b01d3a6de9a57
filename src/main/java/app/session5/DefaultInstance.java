/*
 * Exposes one shared instance of this BaseHolder subclass, adding no members.
 */
package app.session5;

public final class DefaultInstance extends BaseHolder {
    public static final DefaultInstance INSTANCE = new DefaultInstance();
}
