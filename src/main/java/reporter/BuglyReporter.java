package reporter;

import com.tencent.bugly.bugly_transport.BuglyTransport;

import java.lang.ref.WeakReference;

/** The transport's delegate: owns the transport and passes config updates to the listener. */
public class BuglyReporter {
    public BuglyTransport transport;
    public WeakReference<ServerConfigListener> listenerRef;

    /** A Dart int arrives as Integer or Long; a missing value gives 0. */
    public static long toLong(Object value) {
        return value == null ? 0 : ((Number) value).longValue();
    }

    public void notifyServerConfigUpdated() {
        ServerConfigListener listener = listenerRef == null ? null : listenerRef.get();
        if (listener != null) {
            listener.onServerConfigUpdated();
        }
    }
}
