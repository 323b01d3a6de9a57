package com.uxcam.screenshot.occlusion;

/**
 * Occlusion of all text fields, used as a single instance.
 */
public final class AllTextFieldsOcclusion implements TextOcclusion {
    /**
     * Single shared instance; with no equals override, equality is by identity.
     */
    public static final AllTextFieldsOcclusion INSTANCE = new AllTextFieldsOcclusion();
    public static final OcclusionType type = OcclusionType.OCCLUDE_ALL_TEXT_FIELDS;

    @Override
    public final OcclusionType getType() {
        return type;
    }
}
