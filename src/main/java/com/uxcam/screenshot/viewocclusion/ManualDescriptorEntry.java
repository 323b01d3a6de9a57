/*
 * Pairs a ManualDescriptor with a gesture-blocking flag and compares entries by both values.
 */
package com.uxcam.screenshot.viewocclusion;

// An entry for a manually specified occlusion descriptor.
public final class ManualDescriptorEntry {
    public final ManualDescriptor descriptor;
    /**
     * Unlike descriptor this flag can be reassigned, which changes equals and hashCode, so it must
     * not change while the entry is a key in a hash-based collection.
     */
    public boolean blockGestures;

    public ManualDescriptorEntry(final ManualDescriptor descriptor, final boolean blockGestures) {
        this.descriptor = descriptor;
        this.blockGestures = blockGestures;
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o || (o instanceof ManualDescriptorEntry && this.descriptor.equals(((ManualDescriptorEntry) o).descriptor) && this.blockGestures == ((ManualDescriptorEntry) o).blockGestures);
    }

    @Override
    public final String toString() {
        return text.TextFormat.concat(new StringBuilder("ManualDescriptorEntry(descriptor=").append(this.descriptor).append(", blockGestures="), this.blockGestures, ')');
    }

    @Override
    public final int hashCode() {
        // descriptor must not be null; with a descriptor hash of 5 and blockGestures true the
        // result is 155 + 1231 = 1386.
        return java.lang.Boolean.hashCode(this.blockGestures) + this.descriptor.hashCode() * 31;
    }
}
