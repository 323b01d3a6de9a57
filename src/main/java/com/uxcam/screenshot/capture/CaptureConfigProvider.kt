/*
 * Builds a capability profile for the device on the first call and stores it in the host view's
 * cachedProfile. Every later call returns that stored object unchanged. The build reads display
 * metrics, ActivityManager memory figures and renderer flags from the selector's host view. From
 * these it derives a maximum capture size, a preferred capture method, a list of device and OS
 * quirks and a performance profile. Because of the cache, later changes to display or memory state
 * are not reflected until cachedProfile is cleared.
 */
package com.uxcam.screenshot.capture

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Size

/**
 * Builds the device's [CaptureCapabilityProfile] once and caches it on the host.
 */
class CaptureConfigProvider(private val selector: PipelineSelector) : () -> CaptureCapabilityProfile {

    override fun invoke(): CaptureCapabilityProfile {
        val wrapper = selector.hostView
        // The cast holds for values written by the also block at the end of this method.
        wrapper.cachedProfile?.let { return it as CaptureCapabilityProfile }

        val context = wrapper.context
        val displayMetrics = context.resources.displayMetrics
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        val totalRamMB = memInfo.totalMem / (1024 * 1024)

        // Calculate display characteristics
        val density = displayMetrics.density
        val screenSize = Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val usesGpuRenderer = wrapper.usesPixelCopy()
        // getOrPut stores false in the flags map when the key is absent, so this read also records
        // a default.
        val usesComposeUI = wrapper.flags.getOrPut("surfacecontrol") { false }
        // This isHighRefresh result is reported below as supportsHardwareAcceleration.
        val hasHighResDisplay = wrapper.isHighRefresh()

        val maxCaptureSize = try {
            val captureMetrics = context.resources.displayMetrics
            var maxDim = 4096
            try {
                val deviceMetrics = context.resources.displayMetrics
                // Scale with the device's native resolution
                val deviceMaxDim = maxOf(deviceMetrics.widthPixels, deviceMetrics.heightPixels)
                // Example: a 1080x2400 display gives deviceMaxDim 2400, tier 4096, then
                // maxOf(4096, 4800) = 4800. The sides become minOf(4800, 2160) = 2160 and
                // minOf(4800, 4800) = 4800.
                maxDim = when {
                    deviceMaxDim >= 3000 -> 8192
                    deviceMaxDim >= 2000 -> 4096
                    deviceMaxDim >= 1500 -> 2048
                    else -> 1024
                }
                maxDim = maxOf(maxDim, deviceMaxDim * 2)
            } catch (e: Exception) {}

            // Cap each side at 2x the display size
            Size(
                minOf(maxDim, captureMetrics.widthPixels * 2),
                minOf(maxDim, captureMetrics.heightPixels * 2)
            )
        } catch (e: Exception) {
            // Used only if reading the display metrics throws.
            Size(4096, 4096)
        }

        // Determine optimal capture method based on capabilities
        val captureMethod = when {
            // Checks run in order, so pixel copy wins when both flags are set.
            wrapper.usesPixelCopy() -> CaptureMethod.PIXEL_COPY
            wrapper.flags.getOrPut("surfacecontrol") { false } -> CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL
            else -> CaptureMethod.LEGACY_DRAW
        }

        // Detect device-specific quirks and limitations
        val quirks = mutableListOf<CaptureFailure>()

        // OEM-specific quirks
        when {
            // Samsung devices
            Build.MANUFACTURER.contains("samsung") -> {
                // The range covers API 26 through 28 only.
                if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..28) {
                    quirks.add(CaptureFailure.SAMSUNG_HARDWARE_LAYER_ISSUE)
                }
                // Manufacturer branches form a single when, so at most one applies. Each branch
                // matches only its exact spelling: some use contains on the raw string, others
                // lowercase the name or ignore case.
                if (Build.MODEL.lowercase().startsWith("galaxy")) {
                    quirks.add(CaptureFailure.SAMSUNG_PIXELCOPY_DELAY)
                }
            }
            // Google Pixel series
            Build.MANUFACTURER.contains("Google") && Build.MODEL.startsWith("Pixel", ignoreCase = true) -> {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    quirks.add(CaptureFailure.PIXEL_COPY_TIMEOUT)
                }
            }
            // Xiaomi, Redmi, Poco (MIUI)
            Build.MANUFACTURER.lowercase() in listOf("xiaomi", "redmi", "poco") -> {
                quirks.add(CaptureFailure.XIAOMI_SCREENSHOT_RESTRICTION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    quirks.add(CaptureFailure.MIUI_PERMISSION_OVERLAY)
                }
            }
            // Huawei
            Build.MANUFACTURER.contains("HUAWEI") -> {
                quirks.add(CaptureFailure.HUAWEI_GPU_RENDERING_ISSUE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    quirks.add(CaptureFailure.EMUI_SECURE_WINDOW)
                }
            }
            // OnePlus
            Build.MANUFACTURER.equals("OnePlus", ignoreCase = true) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    quirks.add(CaptureFailure.ONEPLUS_CANVAS_CORRUPTION)
                }
            }
            // Oppo/Realme/Vivo (ColorOS)
            Build.MANUFACTURER.lowercase() in listOf("oppo", "realme", "vivo") -> {
                quirks.add(CaptureFailure.COLOR_OS_OVERLAY_RESTRICTION)
            }
        }

        // Compose UI specific quirks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Added on every device at API 31 or later, whatever usesComposeUI says.
            quirks.add(CaptureFailure.COMPOSE_RENDERING_DELAY)
        }

        // Surface view specific quirks
        if (Build.MANUFACTURER.contains("samsung") && Build.VERSION.SDK_INT <= 28) {
            // Unlike the 26 to 28 range above, this covers every version up to API 28, so that
            // manufacturer on API 26 to 28 gets both quirks.
            quirks.add(CaptureFailure.SURFACE_VIEW_CAPTURE_FAILURE)
        }

        // Memory constraints
        val memoryManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // memoryClass is in megabytes. A low-RAM device gets this quirk and LOW_RAM_DEVICE below.
        if (memoryManager.isLowRamDevice || memoryManager.memoryClass < 128) {
            quirks.add(CaptureFailure.HIGH_MEMORY_PRESSURE)
        }

        // Low-end device specific optimizations
        val lowRamManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (lowRamManager.isLowRamDevice) {
            quirks.add(CaptureFailure.LOW_RAM_DEVICE)
        }

        // Chipset-specific issues
        try {
            val hardware = Build.HARDWARE.lowercase()
            val board = Build.BOARD.lowercase()

            // The prefix test matches any hardware or board name starting with "mt".
            when {
                // MediaTek devices
                hardware.startsWith("mt") || board.startsWith("mt") ||
                hardware.startsWith("mediatek") || board.startsWith("mediatek") -> {
                    quirks.add(CaptureFailure.MEDIATEK_BITMAP_ALLOCATION)
                }
            }
        } catch (e: Exception) {}

        // Android version specific issues
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.O -> {
                quirks.add(CaptureFailure.ANDROID_O_PIXELCOPY_BUGS)
            }
            Build.VERSION_CODES.Q -> {
                quirks.add(CaptureFailure.ANDROID_Q_SCOPED_STORAGE)
            }
            Build.VERSION_CODES.R, Build.VERSION_CODES.S -> {
                quirks.add(CaptureFailure.ANDROID_R_PRIVACY_CHANGES)
            }
        }

        // Calculate performance profile
        val performanceManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryClass = performanceManager.memoryClass
        val isLowEndPerformance = performanceManager.isLowRamDevice

        val targetFPS = when {
            // Pixel copy takes precedence, so a pixel-copy device with a high refresh rate still
            // gets 25.
            wrapper.usesPixelCopy() -> 25L
            wrapper.isHighRefresh() -> 35L
            else -> 60L
        }
        val batteryLimit = when {
            // Example: memoryClass 192 on a device that is not low-RAM gives 15.
            isLowEndPerformance -> 10f
            memoryClass < 128 -> 12f
            memoryClass < 256 -> 15f
            else -> 20f
        }
        // Integer division. A memory class of 256 gives 64, capped to 50, and 128 gives 32.
        val maxMemoryMB = minOf(memoryClass / 4, 50)
        val frameBudget = if (wrapper.isHighRefresh()) 25f else 45f

        // The arguments are positional: frame rate, memory in MB, frame budget, true when the
        // device is not low-RAM, and battery limit.
        val profile = PerformanceProfile(
            targetFPS,
            maxMemoryMB,
            frameBudget,
            !isLowEndPerformance,
            batteryLimit
        )

        // also writes the new profile into cachedProfile before returning it, which is what the
        // early return above reads.
        return CaptureCapabilityProfile(
            supportsPixelCopy = usesGpuRenderer,
            supportsSurfaceControl = usesComposeUI,
            supportsHardwareAcceleration = hasHighResDisplay,
            maxBitmapSize = maxCaptureSize,
            optimalCaptureMethod = captureMethod,
            knownQuirks = quirks,
            performanceCharacteristics = profile
        ).also { wrapper.cachedProfile = it }
    }
}
