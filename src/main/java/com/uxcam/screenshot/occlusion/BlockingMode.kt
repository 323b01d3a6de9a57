package com.uxcam.screenshot.occlusion

enum class BlockingMode { BLOCKING }
