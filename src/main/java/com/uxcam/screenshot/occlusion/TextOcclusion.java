package com.uxcam.screenshot.occlusion;

/**
 * Type of text field occlusions, such as AllTextFieldsOcclusion.
 */
public interface TextOcclusion extends Occludable {
}
