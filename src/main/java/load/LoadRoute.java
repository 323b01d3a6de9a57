package load;

import java.util.List;

/**
 * The decode steps that load one data type into one result type, with the list pool.
 */
public final class LoadRoute {
    public final Class dataClass;
    public final Class resourceClass;
    public final Class transcodeClass;
    public final List<DecodeStep> decodeSteps;
    public final Object listPool;

    public LoadRoute(Class dataClass, Class resourceClass, Class transcodeClass,
            List<DecodeStep> decodeSteps, Object listPool) {
        this.dataClass = dataClass;
        this.resourceClass = resourceClass;
        this.transcodeClass = transcodeClass;
        this.decodeSteps = decodeSteps;
        this.listPool = listPool;
    }
}
