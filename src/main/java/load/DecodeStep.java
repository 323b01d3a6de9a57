package load;

import convert.DefaultConverter;

import java.util.List;

/**
 * One way to decode data into a resource and convert it: the types, the decoders, the converter and
 * the list pool.
 */
public final class DecodeStep {
    public final Class dataClass;
    public final Class resourceClass;
    public final Class transcodeClass;
    public final List decoders;
    public final DefaultConverter converter;
    public final Object listPool;

    public DecodeStep(Class dataClass, Class resourceClass, Class transcodeClass, List decoders,
            DefaultConverter converter, Object listPool) {
        this.dataClass = dataClass;
        this.resourceClass = resourceClass;
        this.transcodeClass = transcodeClass;
        this.decoders = decoders;
        this.converter = converter;
        this.listPool = listPool;
    }
}
