package com.uxcam.screenshot.occlusion

import rc.Language

internal data class AiTextOcclusion(val language: Language) : Occlusion {
    /**
     * Always the AI_TEXT type in BLOCKING mode, whatever the language.
     */
    override fun getType(): OcclusionType = OcclusionType.AI_TEXT
    val mode: BlockingMode = BlockingMode.BLOCKING

    override fun toString(): String = "AITextOcclusion(language=$language)"
}
