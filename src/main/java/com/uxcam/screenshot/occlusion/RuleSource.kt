package com.uxcam.screenshot.occlusion

/** Where a rule comes from (the remote configuration). */
enum class RuleSource { CONFIG }
