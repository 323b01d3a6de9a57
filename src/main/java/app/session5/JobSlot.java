/*
 * Pairs a fixed slot index with a settable coroutine Job reference.
 */
package app.session5;

public final class JobSlot {
    public kotlinx.coroutines.Job job;
    public final int slotIndex;

    public JobSlot(int slotIndex) {
        this.slotIndex = slotIndex;
    }
}
