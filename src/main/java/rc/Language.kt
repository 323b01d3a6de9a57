package rc

/** Script of the text that AI text occlusion looks for (UXCamAITextOcclusion.language). */
enum class Language
