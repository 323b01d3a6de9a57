package com.uxcam.screenshot.model

/** Blurs the whole frame of the screens it applies to; [blurRadius] is in dp. */
class UXCamBlur @JvmOverloads constructor(
    val blurRadius: Int,
    override val screens: List<String> = emptyList(),
    override val excludeMentionedScreens: Boolean = false,
    override val isWithoutGesture: Boolean = false,
) : UXCamOcclusion
