package reporter;

/** Told when the transport has a new server config. */
public interface ServerConfigListener {
    void onServerConfigUpdated();
}
