package com.uxcam

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.lifecycle.ActivityLifecycleTracker
import app.session5.MemoryManagementInitializer
import app.session5.ServiceContainer
import app.ui.ConfigChangeListener
import app.ui.CoreModuleInitializer
import screenaction.ScreenActionModule
import tagging.ScreenTagger
import util.FileUtils

/**
 * Started by the host app's process before Application.onCreate: builds the service container,
 * listens for configuration changes, sets up memory management and tracks activities; the core module is initialized on the
 * first activity.
 */
class UXCamContentProvider : ContentProvider() {

    companion object {
        @JvmField
        @Volatile
        var coreModuleInitialized = false

        @JvmField
        @Volatile
        var deferredStartupComplete = false
    }

    private val coreModuleInitializer = CoreModuleInitializer()

    override fun onCreate(): Boolean {
        val application = context!!.applicationContext as Application
        FileUtils.applicationContext = application
        if (ServiceContainer.current == null) {
            ServiceContainer.instance = ServiceContainer(ScreenTagger(), ScreenActionModule())
        }
        application.registerComponentCallbacks(ConfigChangeListener(this))
        MemoryManagementInitializer()
        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance())
        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker(this, 2))
        return true
    }

    fun initializeCoreModuleOnFirstActivity() {
        if (!coreModuleInitialized) {
            CoreModuleInitializer.initialize(coreModuleInitializer)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
