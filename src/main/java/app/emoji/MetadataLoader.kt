package app.emoji

import app.session5.SessionHelper

/** Loads emoji metadata in the background and reports to [callback]. */
interface MetadataLoader {
    fun load(callback: SessionHelper)
}
