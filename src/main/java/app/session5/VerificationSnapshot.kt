package app.session5

import android.content.Context
import app.runtime.AppServices

/**
 * The references a VerificationManager was built with, taken together.
 */
internal class VerificationSnapshot(
    val context: Context,
    val networkClient: ConfigHolder,
    val primaryStore: SessionHelper,
    val fallbackStore: SessionHelper,
    val uploader: AppServices,
)
