package com.uxcam.screenshot.occlusion

/** Kinds of occlusion; OcclusionRegistry lists the full-screen ones in priority order. */
enum class OcclusionType { OVERLAY, BLUR, AI_TEXT, OCCLUDE_ALL_TEXT_FIELDS }
