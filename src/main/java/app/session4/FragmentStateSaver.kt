/*
 * Records the fragment tree as fragments are created and destroyed, and tags each record with a
 * key built from the resolved session id and a value from sha256Prefix. onFragmentCreated and
 * onFragmentDestroyed keep a depth counter in the UploadQueueState state and call flush when it
 * returns to zero. They then pass the FragmentManager to saveState or storeFragmentState,
 * depending on isReadableFragmentNamesEnabled. Both recorders walk each top-level fragment's child
 * manager into a FragmentData tree, mark the key retained when all fragments are in layout or more
 * than one is resumed, and append a FragmentDataAssociate event. resetForActivity moves the
 * snapshot lists into the id sets and clears the per-activity caches and savedKeys.
 */
package app.session4

import android.app.Activity
import android.content.Context
import android.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.v_2
import app.session5.ActiveState
import app.session5.RecordingUtils
import app.session5.DebugLog
import app.session5.FragmentDataAssociate
import app.session5.FragmentData
import app.session5.InstanceHolder
import app.session5.NavHostSupport
import app.session5.SessionHelper
import app.session5.SessionLifecycleManager
import app.session5.UploadQueueState
import com.google.common.base.o_2
import app.fragments.FragmentWatcher

class FragmentStateSaver {
    var pendingKey: Any? = null
    val managerHelper: Any
    val stateHolder: Any
    var fragmentUtils: Any? = null
    var fallbackKey: Any? = null
    var savedKeys: Any? = null
    var initialized = false

    /**
     * Only this constructor creates the savedKeys map and sets initialized; with the Context
     * constructor savedKeys stays null, which resetForActivity tolerates through its nullable
     * cast.
     */
    internal constructor(
        helper: SessionHelper,
        managerHelper: o_2,
        stateHolder: UploadQueueState,
        fragmentUtils: SessionHelper
    ) {
        this.managerHelper = managerHelper
        this.stateHolder = stateHolder
        this.fragmentUtils = fragmentUtils
        fallbackKey = "unknown"
        savedKeys = LinkedHashMap<String, String>()
        initialized = true
    }

    constructor(context: Context) {
        managerHelper = context
        stateHolder = ContextDefaults.DEFAULT
    }

    /**
     * Null and nav-host fragments are skipped, so they never open a depth level. For a v_2
     * fragment, one level is closed first and then reopened: with depth 1, it drops to 0, flush
     * runs, and depth goes back to 1.
     */
    fun onFragmentCreated(fm: FragmentManager?, fragment: Fragment?) {
        if (fragment == null) return
        if (NavHostSupport.isNavHostFragment(fragment)) return

        val isDialog = fragment is v_2
        (stateHolder as UploadQueueState).run {
            if (isDialog) {
                state.busy = false; state.depth--
                if (state.depth == 0) flush()
            }
            state.busy = true; state.depth++
            if (!isReadableFragmentNamesEnabled) {
                saveState(fm, fragment.javaClass.simpleName)
            } else {
                storeFragmentState(fm)
            }
        }
    }

    /**
     * Nothing is recorded unless the lifecycle state flow currently holds an ActiveState. Any
     * exception, including the one from fm!! when fm is null, is caught and logged, so a failure
     * drops this snapshot silently.
     */
    fun saveState(fm: FragmentManager?, rawName: String) {
        try {
            if (SessionLifecycleManager.instance
                    ?.stateFlow?.value !is ActiveState) return
            // The key is marked retained when every fragment is in layout or when more than one
            // fragment is resumed.
            val retain = fm != null && (SessionHelper.allFragmentsInLayout(fm) ||
                    SessionHelper.countResumedFragments(fm) > 1)
            val holder = stateHolder as UploadQueueState
            val fullSessionId = holder.resolveSessionId((managerHelper as o_2).b)
            val builder = StringBuilder(fullSessionId)
            val nameMap = SessionHelper.collectFragmentNames(fm)
            val snapshot = FragmentData().also { it.label = fullSessionId }
            val fragList = mutableListOf<FragmentData>()
            fm!!.fragments.forEach { parent ->
                InstanceHolder.instanceHolder.getInstance().fileLogger
                // Only parents with a child manager add an entry, so a tree with no child managers
                // leaves fragList empty.
                val childManager = FragmentWatcher.findChildManager(parent)
                if (childManager != null) {
                    val children = childManager.fragments
                    fragList.add(RecordingUtils.collectFragmentData(children, parent, nameMap))
                }
            }
            snapshot.children = fragList
            // When all fragments are in layout, the hash covers the whole snapshot text; otherwise
            // it covers only the class name, so two layouts of the same class share one hash.
            val hashInput = if (SessionHelper.allFragmentsInLayout(fm)) {
                snapshot.toString()
            } else rawName
            val hash = SessionHelper.sha256Prefix(hashInput)
            DebugLog.tag(this)
            snapshot.children.size
            // With no child entries, the key stays the bare session id, for example "s1" instead
            // of "s1_<hash>".
            if (snapshot.children.isNotEmpty()) {
                builder.append("_").append(hash)
            }
            DebugLog.tag(this)
            snapshot.children.size
            val key = builder.toString()
            if (retain) {
                holder.state.retained.add(key)
            }
            o_2.a(key)
            holder.state.events.add(FragmentDataAssociate().also {
                it.tagScreenName = key
                it.fragmentData = snapshot
            })
        } catch (e: Exception) {
            DebugLog.tag(this)
            e.message
        }
    }

    /**
     * Returns true only when a visible screen name exists and the event was appended. For session
     * "s1" and screen "Home", the event key is "s1/Home" and savedKeys maps "s1/Home" to
     * "s1_<hash>".
     */
    fun storeFragmentState(fm: FragmentManager?): Boolean {
        val helper = managerHelper as o_2
        val holder = stateHolder as UploadQueueState
        val sessionId: String
        val screenName: String?
        val fullName: String
        try {
            sessionId = holder.resolveSessionId(helper.b)
            screenName = SessionHelper.getVisibleScreenName(fm)
            fullName = if (screenName != null) "$sessionId/$screenName" else sessionId
            DebugLog.tag(this)
            // A null screen name ends here with false, before any state is touched; callers then
            // fall back to the bare session id.
            screenName ?: return false
        } catch (e: Exception) {
            DebugLog.tag(this)
            e.message
            return false
        }
        val state = holder.state
        try {
            if (fm != null && (SessionHelper.allFragmentsInLayout(fm) ||
                    SessionHelper.countResumedFragments(fm) > 1)) {
                state.retained.add(fullName)
            }
            val nameMap = SessionHelper.collectFragmentNames(fm)
            val snapshot = FragmentData().also { it.label = sessionId }
            val fragList = mutableListOf<FragmentData>()
            fm!!.fragments.forEach { parent ->
                InstanceHolder.instanceHolder.getInstance().fileLogger
                val childManager = FragmentWatcher.findChildManager(parent)
                if (childManager != null) {
                    val children = childManager.fragments
                    fragList.add(RecordingUtils.collectFragmentData(children, parent, nameMap))
                }
            }
            snapshot.children = fragList
            val hashInput = if (SessionHelper.allFragmentsInLayout(fm)) {
                snapshot.toString()
            } else screenName
            val hash = SessionHelper.sha256Prefix(hashInput)
            // A blank hash leaves savedKeys unchanged, but the event is still recorded.
            if (hash.isNotBlank()) {
                (savedKeys as MutableMap<String, String>)[fullName] = "${sessionId}_${hash}"
            }
            o_2.a(fullName)
            state.events.add(FragmentDataAssociate().also {
                it.tagScreenName = fullName
                it.fragmentData = snapshot
            })
            return true
        } catch (e: Exception) {
            DebugLog.tag(this)
            e.message
            return false
        }
    }

    fun onFragmentDestroyed(fm: FragmentManager?, fragment: Fragment?) {
        // For non-v_2 fragments, the activity's identity hash is dropped from the scheduler's set;
        // failures there are ignored, so the rest of the teardown still runs.
        if (fragment != null && fragment !is v_2) {
            fragment.activity?.let {
                try {
                    InstanceHolder.instanceHolder.getInstance().uploadScheduler
                        .initializer.identityHashes
                        .remove(System.identityHashCode(it))
                } catch (e: Exception) {}
            }
        }
        val isReadable = isReadableFragmentNamesEnabled
        val helper = managerHelper as o_2
        (stateHolder as UploadQueueState).run {
            if (isReadable) {
                // A v_2 fragment is handled at once. Other fragments are re-recorded on a later
                // decor-view pass, after this destroy has finished; with no activity, window or
                // decor view, nothing is posted.
                if (fragment is v_2) {
                    val visible = fm?.let { SessionHelper.findVisibleFragment(it) }
                    if (visible != null) {
                        flush()
                        // When storeFragmentState returns false, the bare session id is passed to
                        // o_2.a instead.
                        if (!storeFragmentState(fm)) {
                            o_2.a(resolveSessionId(helper.b))
                        }
                    } else {
                        o_2.a(resolveSessionId(helper.b))
                    }
                } else {
                    fragment?.activity?.window?.decorView?.post(Runnable {
                        if (fm?.let { SessionHelper.findVisibleFragment(it) } != null) {
                            flush()
                            if (!storeFragmentState(fm)) {
                                o_2.a(resolveSessionId(helper.b))
                            }
                        } else {
                            o_2.a(resolveSessionId(helper.b))
                        }
                    })
                }
            } else {
                // With readable names off, only v_2 fragments trigger a re-record here, keyed by
                // the class name of the fragment that is still visible.
                if (fragment is v_2) {
                    val visible = fm?.let { SessionHelper.findVisibleFragment(it) }
                    if (visible != null) {
                        val name = visible.javaClass.simpleName
                        flush()
                        saveState(fm, name)
                    } else {
                        o_2.a(resolveSessionId(helper.b))
                    }
                }
            }
            // A destroy decrements depth only when onFragmentCreated incremented it. A flush
            // runs when it returns to zero.
            if (fragment != null && !NavHostSupport.isNavHostFragment(fragment)) {
                state.busy = false; state.depth--
                if (state.depth == 0) flush()
            }
        }
    }

    /**
     * The completed and pending lists are merged only while flushed is false, and register runs
     * only for more than one entry, so a single snapshot is never registered. flushed is reset
     * afterwards, so every call can merge again.
     */
    fun resetForActivity(activity: Activity) {
        (stateHolder as UploadQueueState).run {
            state.completedSnapshot.firstOrNull()?.let {
                Pair(it, state.label)
            }
            val pendingSnapshot = state.pendingSnapshot
            val completedSnapshot = state.completedSnapshot
            val current = mutableListOf<String>().also {
                if (!flushed) {
                    it.addAll(completedSnapshot)
                    it.addAll(pendingSnapshot)
                    flushed = true
                }
            }
            val base = ArrayList(current)
            if (base.isNotEmpty() && base.size > 1) {
                register(base)
            }
            flushed = false
            completedIds.clear()
            pendingIds.clear()
            // The snapshots move into the id sets before the snapshot lists are cleared; reversing
            // this order would leave the sets empty.
            completedIds.addAll(completedSnapshot)
            pendingIds.addAll(pendingSnapshot)
            pendingSnapshot.clear()
            completedSnapshot.clear()
            state.cache.clear()
            // Pending items survive while a fragment is still busy, so work from an open depth
            // level is not lost.
            state.pending.let { items ->
                if (items.isNotEmpty() && !state.busy) {
                    items.clear()
                }
            }
            (savedKeys as MutableMap<*, *>?)?.clear()
        }
    }

    /**
     * Reads the flag from the app config; any exception, such as an instance that is not ready
     * yet, yields true.
     */
    companion object {
        @JvmStatic
        val isReadableFragmentNamesEnabled: Boolean
            get() = try {
                InstanceHolder.instanceHolder.getInstance()
                    .getAppContextHolder().appConfig.isReadableFragmentNamesEnabled
            } catch (e: Exception) { true }
    }
}
