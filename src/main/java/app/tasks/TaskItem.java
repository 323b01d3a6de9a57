package app.tasks;

/** An item StorageCipherHandler (kind 8) wraps in an ItemWrapper. */
public interface TaskItem {
}
