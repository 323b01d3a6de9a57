package app.tasks;

/** An event sent to one player listener (StorageCipherHandler.invoke). */
public interface ListenerEvent {
    void invoke(Object listener);
}
