package com.uxcam.screenshot.model

/**
 * An occlusion rule the host app hands in: it applies to [screens] (or, with
 * [excludeMentionedScreens], to every other screen; no screens means every screen).
 */
interface UXCamOcclusion {
    val screens: List<String>
    val excludeMentionedScreens: Boolean
    val isWithoutGesture: Boolean
}
