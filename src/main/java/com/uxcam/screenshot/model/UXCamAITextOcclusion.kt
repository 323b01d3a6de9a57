package com.uxcam.screenshot.model

import rc.Language

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
class UXCamAITextOcclusion private constructor(
    private val withoutGesture: Boolean,
    private val toScreens: List<String>,
    override val excludeMentionedScreens: Boolean,
    val language: Language,
): UXCamOcclusion {
    override val screens: List<String>
        get() = toScreens

    override val isWithoutGesture: Boolean
        get() = withoutGesture
}
