/*
 * Immutable value holding three occlusion switches, with equality, hashing and a readable string
 * over all three fields.
 */
package com.uxcam.screenshot.capture;


import app.session5.AppComponents;
import text.TextFormat;

/**
 * Controls occlusion behavior.
 */
public final class OcclusionPreferences {
    public final boolean occludeAllTextFields;
    public final boolean enableOccludeOnWebView;

    public final boolean forceFullScreenOcclusion;

    public OcclusionPreferences(boolean occludeAllTextFields, boolean forceFullScreenOcclusion) {
        this.occludeAllTextFields = occludeAllTextFields;
        // This is not a constructor parameter: web view occlusion is true for every instance, so
        // it never tells two instances apart in equals.
        this.enableOccludeOnWebView = true;
        this.forceFullScreenOcclusion = forceFullScreenOcclusion;
    }

    @Override
    public final int hashCode() {
        // The first field's hash times 31 and the middle field go to AppComponents.hashBoolean;
        // the last field's hash is then added without a further multiply.
        int result = AppComponents.hashBoolean(Boolean.hashCode(occludeAllTextFields) * 31, enableOccludeOnWebView);
        return Boolean.hashCode(forceFullScreenOcclusion) + result;
    }

    @Override
    public final String toString() {
        // TextFormat.concat receives the builder, the last field and the closing parenthesis to
        // finish the string.
        return TextFormat.concat(new StringBuilder("OcclusionPreferences(occludeAllTextFields=")
                .append(occludeAllTextFields)
                .append(", enableOccludeOnWebView=").append(enableOccludeOnWebView)
                .append(", forceFullScreenOcclusion="), forceFullScreenOcclusion, ')');
    }

    @Override
    public final boolean equals(Object o) {
        // Identity returns true at once; anything that is not an OcclusionPreferences, including
        // null, gives false.
        if (this != o) {
            if (o instanceof OcclusionPreferences) {
                OcclusionPreferences other = (OcclusionPreferences) o;
                if (occludeAllTextFields == other.occludeAllTextFields
                        && enableOccludeOnWebView == other.enableOccludeOnWebView
                        && forceFullScreenOcclusion == other.forceFullScreenOcclusion) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
