/*
 * Holds occlusion settings with defaults: red fill color, AI text occlusion off, GPU blur on, and
 * an animated keyboard overlay placed by insets that includes autocorrect.
 */
package com.uxcam.screenshot.capture

import android.graphics.Color
import keyboard.KeyboardOverlayConfig
import keyboard.OverlayAnimation
import keyboard.OverlayPlacement

data class OcclusionConfig(
    val occlusionColor: Int = Color.RED,
    val enableAITextOcclusion: Boolean = false,
    val useGPUBlur: Boolean = true,
    val enableKeyboardOverlay: Boolean = true,
    val keyboardOverlayConfig: KeyboardOverlayConfig = KeyboardOverlayConfig(
        placement = OverlayPlacement.INSETS,
        animation = OverlayAnimation.ANIMATED,
        minKeyboardHeightPx = 8,
        includeAutocorrect = true
    )
)
