/*
 * Holds one shared static placeholder route in which every type is Object and whose single decode
 * step has an empty list and a DefaultConverter built with 0. Each instance also carries a lock
 * object and an atomic reference that starts out holding null.
 */
package mapper.cache;

import convert.DefaultConverter;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import load.DecodeStep;
import load.LoadRoute;

/**
 * Cache with a shared empty route placeholder.
 */
public final class ConstructorCache {
    public static final LoadRoute EMPTY_PROXY = new LoadRoute(
        Object.class, Object.class, Object.class,
        Collections.<DecodeStep>singletonList(
            new DecodeStep(
                Object.class, Object.class,
                Object.class, Collections.EMPTY_LIST,
                new DefaultConverter(0), null)),
        null);

    public final v.e_2 lock = new v.e_2(0);
    public final AtomicReference cachedValue = new AtomicReference();
}
