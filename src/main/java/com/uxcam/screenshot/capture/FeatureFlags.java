/*
 * Resolves boolean feature flags by string key. A caller-set entry in the shared static override
 * map wins; otherwise a built-in default applies. One dependency is wired in: scroll delta
 * compensation yields to marker based occlusion.
 */
package com.uxcam.screenshot.capture;

import java.util.LinkedHashMap;

public abstract class FeatureFlags {

    private static final String KEYBOARD_OVERLAY_INSETS = "keyboard_overlay_insets";
    private static final String WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED = "webview_occlusion_new_pipeline_enabled";
    private static final String MARKER_BASED_OCCLUSION = "marker_based_occlusion";
    private static final String SCROLL_DELTA_COMPENSATION = "scroll_delta_compensation";
    private static final String AI_TEXT_OCCLUSION = "ai_text_occlusion";

    // Per flag overrides
    public static final LinkedHashMap<String, Boolean> flagOverrides = new LinkedHashMap<>();

    // Default on for different flag keys
    public static boolean isDefaultOn(String key) {
        // Unknown keys fall into default and read as off, the same as the AI text occlusion flag.
        switch (key) {
            case KEYBOARD_OVERLAY_INSETS:
            case WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED:
            case MARKER_BASED_OCCLUSION:
            case SCROLL_DELTA_COMPENSATION:
                return true;
            case AI_TEXT_OCCLUSION:
            default:
                return false;
        }
    }

    public static boolean isEnabled(String key) {

        // scroll delta compensation is off whenever marker based occlusion is on
        if (SCROLL_DELTA_COMPENSATION.equals(key)) {
            // Example: with no overrides, marker based occlusion defaults on, so scroll delta
            // compensation reads false even though its own default is true and even if it is
            // overridden to true.
            Boolean markerOverride = flagOverrides.get(MARKER_BASED_OCCLUSION);
            boolean markerEnabled = markerOverride != null ? markerOverride : isDefaultOn(MARKER_BASED_OCCLUSION);
            if (markerEnabled) {
                return false;
            }
        }

        // A key that was never overridden falls back to its default.
        Boolean override = flagOverrides.get(key);
        if (override != null) return override;
        return isDefaultOn(key);
    }
}
