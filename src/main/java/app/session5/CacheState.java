package app.session5;

/** Base of the session caches: holds the cached value, null while nothing is cached. */
public abstract class CacheState {
    public Object value;

    protected CacheState(Object value) {
        this.value = value;
    }
}
