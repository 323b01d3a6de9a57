/*
 * Runs commands for an Android started service: each start intent is reduced to a command name,
 * packed with its startId into a Message, and handed to ServiceCommandCoroutine, which runs on the
 * IO dispatcher under the service's own Job. onDestroy cancels that Job, which stops every command
 * still running. Nothing binds to the service, and it asks not to be restarted after being killed.
 */
package com.uxcam.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import app.session5.AppComponents
import app.session5.FilePathTracker
import app.session5.ServiceCommandCoroutine
import helper.ServiceHelper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.ListUtils

class UploadService : Service(), CoroutineScope {
  val job = Job()
  val helper = ServiceHelper(21)

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.IO + job

  override fun onDestroy() {
    // The Job is part of coroutineContext, so cancelling it cancels every coroutine started by
    // onStartCommand.
    job.cancel()
  }

  override fun onBind(intent: Intent): IBinder? {
    return null
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    // The extra wins unless it is null or blank; for example, an empty extra with action "sync"
    // gives "sync".
    val command =
      intent
        ?.getStringExtra("arg_which_service")
        .takeUnless {
          it.isNullOrBlank()
        } ?: intent?.action
    if (!command.isNullOrBlank()) {
      // The intent's extras, or a new Bundle when there are none, carry the command under "arg_which_service".
      val extras =
        (intent?.extras ?: Bundle()).apply {
          putString("arg_which_service", command)
        }
      val data = Message().apply {
        arg1 = startId
        setData(extras)
      }
      launch { ServiceCommandCoroutine(this@UploadService, data).run() }
    }
    // With START_NOT_STICKY, Android does not recreate the service after killing it unless start
    // intents are still pending.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent) {
    stopSelf()
  }

  companion object {
    const val DEFAULT_VALUE = 0

    /**
     * Runs once, when the UploadService class is first initialized, before any instance exists.
     */
    init {
      // Loads the default tracker and passes on a copy of the tracked paths.
      val defaultTracker = FilePathTracker.defaultTracker
      val filePathTracker = defaultTracker
      ListUtils.process(ArrayList(filePathTracker.trackedPaths))
    }
  }
}
