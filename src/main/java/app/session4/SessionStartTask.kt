/*
 * Runs one of three actions chosen by type, with payload cast to a different object in each and
 * flag as its boolean input. Type 0 sets a flag on a ViewController's player and posts an update
 * only when the value changes. Type 1 hands a MethodChannel result and the flag to
 * AdvertisingIdPlugin.b. Any other type treats payload as an Activity: while holding a lock on the
 * screen action component, it saves a pending opt-out choice, updates the multi-session status and
 * may launch a StartSessionJob. It then makes sure a ScreenTagger instance exists and logs when
 * the session lifecycle is active.
 */
package app.session4

import android.app.Activity
import android.content.Context
import app.messages.LogMessage
import app.player.ViewController
import app.session5.ActiveState
import app.session5.ErrorCode
import app.session5.FailedResult
import app.session5.RecordingUtils
import app.session5.ServiceContainer
import app.session5.SessionKey
import app.session5.SessionManager3
import app.session5.StartSessionJob
import app.session5.VerifyingState
import tagging.ScreenTagger
import app.tasks.Codec
import com.os.operando.advertisingid.AdvertisingIdPlugin
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.log.Verbose
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap
import kotlinx.coroutines.launch

/**
 * What payload must be depends on type: a ViewController for 0, a nullable MethodChannel.Result
 * for 1, and a nullable Activity otherwise. A payload of any other class makes its cast throw.
 */
class SessionStartTask(val payload: Any?, val flag: Boolean, val type: Int) : Runnable {

    override fun run() {
        when (type) {
            0 -> {

                val controller = this.payload as ViewController

                val key = Codec.name

                val player = controller.host.player

                val current = player.l0

                val enabled = this.flag

                // The player field is written and message 23 is posted only on a change. For
                // example, if l0 is false and flag is true, l0 becomes true and c0_2(true) is
                // posted. A second call with true posts nothing.
                if (current != enabled) {
                    player.l0 = enabled
                    val update = androidx.media3.exoplayer.c0_2(enabled)
                    val handler = player.m
                    handler.e(23, update)

                }

                return
            }

            1 -> {

                val result = this.payload as MethodChannel.Result?
                val flag = this.flag

                AdvertisingIdPlugin.b( result, flag)

                return
            }

            else -> {

// A null payload skips all of the work below and the task just returns.
val activity = this.payload as Activity?
val manual = this.flag

if (activity != null) {

    val container = ServiceContainer.instance
    val components = container.getAppComponents()
    val systemTrackingComponent = components.getScreenActionComponent()
    val appComponent = components.getRepositoryHolder()

    // A manual start ignores a blocked budget. A non-manual start with a blocked budget goes to
    // the debug log in the else branch instead.
    if (manual || !appComponent.budget.blocked) {

        // Holding the lock makes the opt-out writes and the start decision run one after another
        // for all callers that lock this same component.
        synchronized(systemTrackingComponent) {

            val tag = Verbose.LogTag.SESSION
            try {
                if (Verbose.verboseEnabled) {
                    Verbose.logInternal("validateAndStartVerification called with manual=$manual", Verbose.LogLevel.INFO, tag)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Failures here are logged, not rethrown, so the start checks below still run.
            try {
                val initContainer = ServiceContainer.instance
                val initComponents = initContainer.getAppComponents()
                val flags = initComponents.sessionConfigState

                // Persist a pending opt-out choice (1 = opt out, 0 = opt in), then mark it handled
                val retryCount = flags.retryCount
                // Any other value, including the -1 left by an earlier run, writes nothing. So a
                // choice is saved at most once per pending value.
                when (retryCount) {
                    1 -> {

                        val sharedPreferences = systemTrackingComponent.application?.getSharedPreferences(
                                "UXCamPreferences",
                                Context.MODE_PRIVATE
                            )
                        sharedPreferences?.edit()?.putBoolean("opt_out", true)?.apply()

                        // This is reset even when application was null and nothing was written, so
                        // the choice is dropped rather than tried again.
                        flags.retryCount = -1
                    }


                    0 -> {

                        val sharedPreferences = systemTrackingComponent.application?.getSharedPreferences(
                                "UXCamPreferences",
                                Context.MODE_PRIVATE
                            )
                        sharedPreferences?.edit()?.putBoolean("opt_out", false)?.apply()

                        flags.retryCount = -1
                    }

                }

            } catch (error: Exception) {
                val tag2 = Verbose.LogTag.DEFAULT

                val message = "Failed to initialize opt-out status: ${error.message}"

                try {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        Verbose.logInternal(message, Verbose.LogLevel.WARNING, tag2)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // sessionId is 0 only for a FailedResult whose reason is PRECONDITION_FAILED. A null
            // state or any other SessionKey gives 1. A state that is not a SessionKey makes this
            // cast throw, and it is not inside a try.
            val maskedServerUrl = systemTrackingComponent.errorReporter.state.value as SessionKey?
            val sessionId = if (maskedServerUrl is FailedResult && maskedServerUrl.reason == ErrorCode.PRECONDITION_FAILED) 0 else 1

            val config = systemTrackingComponent.configRepository.loadConfig()
            val multiSessionRecordStatus = config.multiSessionRecordStatus

            // This changes the object returned by a new loadConfig call. The local
            // multiSessionRecordStatus keeps DISABLED_BUT_NOT_STARTED, and that older value is
            // what StartSessionJob receives below.
            if (multiSessionRecordStatus == UXConfig.MultiSessionRecordStatus.DISABLED_BUT_NOT_STARTED) {
                systemTrackingComponent.configRepository.loadConfig().multiSessionRecordStatus =
                    UXConfig.MultiSessionRecordStatus.DISABLED
            }

            var tag2 = Verbose.LogTag.VERIFY
            try {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    Verbose.logInternal("UXCamStarterImplV2 validateAndStartVerification lifecycleManager.isVerifying():  ${systemTrackingComponent.errorReporter.state.value is VerifyingState}", Verbose.LogLevel.DEBUG, tag2)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Nothing starts while verification is in progress. Otherwise a start needs sessionId
            // 1 and no active session.
            if (systemTrackingComponent.errorReporter.state.value is VerifyingState) {

            } else if (sessionId != 0 && !systemTrackingComponent.sessionState.active) {

                val sharedPreferences = systemTrackingComponent.application?.getSharedPreferences(
                    "UXCamPreferences",
                    0
                )
                // A missing killed key becomes the empty string. Because appKey must be non-empty
                // to match, an absent key never blocks the start.
                val killedAppKey =
                    sharedPreferences?.getString("killed_app_key", null) ?: ""
                val appKey = systemTrackingComponent.configRepository.loadConfig().appKey

                // The comparison ignores case, so an appKey "ABC" with a stored "abc" counts as
                // killed and no job is launched.
                if (!appKey.isNullOrEmpty() && appKey.equals(killedAppKey, true)) {

                    tag2 = Verbose.LogTag.DEFAULT
                    try {
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            Verbose.logInternal(
                                "App key is killed",
                                Verbose.LogLevel.DEBUG,
                                tag2
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {

                    // This throws if the config had a null status.
                    val status = multiSessionRecordStatus!!
                    // The job is launched on the component's coroutine scope, so the lock held
                    // here covers the launch but not necessarily the job's own work.
                    systemTrackingComponent.coroutineScope.launch {
                        StartSessionJob(status, manual, systemTrackingComponent).run()
                    }
                }
            }



        }
    } else {
        Verbose.debugD(LogMessage(29), Verbose.LogTag.DEFAULT)
    }


    // This block runs for every non-null activity, whether or not the start checks above passed.
    try {
        // The instance is created lazily on first use and then reused on later runs.
        if (ScreenTagger.instance == null) {
            ScreenTagger.instance = ScreenTagger()
        }

        val screenTagger = ScreenTagger.instance!!
        screenTagger.delegate

    } catch (e: Exception) {
        val properties = HashMap<String, String?>()
        // This yields "[ EXCEPTION ]" as the event name.
        val eventName = "[ #event# ]".replace("#event#", "EXCEPTION")
        properties["site_of_error"] = "UXCamActivityData::onStartTask()"
        properties["reason"] = e.message
        // The cast lets the map go through even though reason can be null when the exception has
        // no message.
        @Suppress("UNCHECKED_CAST")
        RecordingUtils.logError(eventName, properties as HashMap<String, Any>)
    }

    // This cast runs outside any try, so a holder value that is not a SessionManager3 throws out
    // of run.
    val sessionManager = systemTrackingComponent.holder.value as SessionManager3
    val activeLifecycle = sessionManager.lifecycle.state

    // When the lifecycle state is ActiveState, the only thing done here is debug logging.
    if (activeLifecycle.value is ActiveState) {

        try {
            try {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    Verbose.logInternal("Session active, coordinator will handle screen tagging", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (ex: Exception) {
            try {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    Verbose.logInternal("Failed to continue UXCam service: ${ex.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                }
            } catch (inner: Exception) {
                inner.printStackTrace()
            }
        }
    }
}
                // Every branch other than types 0 and 1 ends here, whether or not the activity was
                // null.
                return
            }
        }
    }
}
