package com.uxcam.screenshot.viewocclusion

/** MANUAL: the app marked the view; AUTOMATIC: found as a password, card or OTP field. */
enum class ViewSource { MANUAL, AUTOMATIC }
