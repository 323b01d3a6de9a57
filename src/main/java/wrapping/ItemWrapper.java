package wrapping;

import app.tasks.TaskItem;

/** Holds one TaskItem (made by StorageCipherHandler kind 8). */
public final class ItemWrapper {
    public final TaskItem item;

    public ItemWrapper(TaskItem item) {
        this.item = item;
    }
}
