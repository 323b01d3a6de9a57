package com.uxcam.screenshot.capture;

/** The screen capture slot of the service container (obfuscated name). */
public final class i0_2 {
}
