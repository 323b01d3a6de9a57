package com.uxcam.screenshot.model

/** Covers the whole frame of the screens it applies to with [color]. */
class UXCamOverlay @JvmOverloads constructor(
    val color: Int,
    override val screens: List<String> = emptyList(),
    override val excludeMentionedScreens: Boolean = false,
    override val isWithoutGesture: Boolean = false,
) : UXCamOcclusion
