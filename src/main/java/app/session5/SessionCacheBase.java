/*
 * Abstract CacheState subtype whose constructor always passes null to its superclass.
 */
package app.session5;

public abstract class SessionCacheBase extends CacheState {
    protected SessionCacheBase() {
        super(null);
    }
}
