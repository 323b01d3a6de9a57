/*
 * Gathers session-recording helpers, with most of the logic in the companion of one class. JSON
 * session filter rules become criteria through parseFilters and its readers, and
 * applySessionFilters judges a stopped session against them, dropping a cancel marker file in the
 * session folder when any rule fails. buildSessionSnapshot turns the shared session store into
 * timeline payloads: screens with start times, durations and their gestures, plus the events
 * projected onto those screens. Upload manifests live in each session folder and are read, changed
 * and rewritten through getManifestFile, readManifest and saveManifest, which writes via a temp
 * file. Other members walk fragment managers recursively, check the network type and monthly
 * mobile data quota, and create shared singletons on first use.
 */
package app.session5

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.uxcam.screenaction.log.Verbose
import environment.BuildType
import util.FileUtils
import filter.Attribute
import app.fragments.FragmentWatcher as FragmentUtils
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import screenaction.ScreenActionModule as ServiceLocator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tagging.ScreenTagger as Registry

@Suppress("UNCHECKED_CAST")
class SessionHelper() : PairCallback {

	constructor(other: SessionHelper) : this()

	constructor(variant: Int) : this()

	/**
	 * Reads the named value of obj through pe.g_2.A and returns it only when it is an instance of
	 * clazz; a value of any other type, or null, gives null.
	 */
	fun <T> castReflectValue(clazz: Class<T>, obj: Any?, fieldName: String): T? {
		val value = pe.g_2.A(obj, fieldName)
		return if (clazz.isInstance(value)) clazz.cast(value) else null
	}

	override fun onPair(tagContext: Pair<*, *>, value: Long) { }

	/**
	 * Double-checked creation: the first read avoids the lock, and the second read inside it stops
	 * two callers that pass the first check together from both creating a TrackingState.
	 */
	fun getHelper(): TrackingState {
		return TrackingState.current
			?: synchronized(this) {
				TrackingState.current ?: TrackingState().also { TrackingState.current = it }
			}
	}

	/**
	 * Same double-checked pattern as getHelper, but the container is built from the Registry and
	 * ServiceLocator singletons, each created here first if it does not exist yet.
	 */
	fun getAppComponents(): ServiceContainer {
		return ServiceContainer.current
			?: synchronized(this) {
				ServiceContainer.current ?: run {
					if (Registry.instance == null) {
						Registry.instance = Registry()
					}
					val registry = Registry.instance!!
					if (ServiceLocator.instance == null) {
						ServiceLocator.instance = ServiceLocator()
					}
					val locator = ServiceLocator.instance!!
					ServiceContainer(registry, locator).also { ServiceContainer.current = it }
				}
			}
	}

	/**
	 * Parses [array] into a [FilterSet] holding the valid filters and the number of skipped entries.
	 */
	fun parseFilters(array: JSONArray?): FilterSet {
		// A null or empty array gives no criteria and no skips, so callers judging against the
		// result see zero rules.
		if (array == null || array.length() == 0) {
			return FilterSet(0, emptyList())
		}
		val accepted = ArrayList<Criterion>()
		var skipped = 0
		var i = 0
		val tag = Verbose.LogTag.DEFAULT
		while (i < array.length()) {
			// Entries that are not JSON objects count as skipped. For example [ {valid rule}, 5,
			// {no attribute} ] ends as FilterSet(2, one criterion).
			val obj = array.optJSONObject(i)
			if (obj == null) {
				if (Verbose.verboseEnabled && Verbose.debugEnabled) {
					try { Verbose.logInternal("Skipped filter at index $i: not a JSON object", Verbose.LogLevel.DEBUG, tag)
					} catch(e: Exception) { e.printStackTrace() }
				}
				skipped++
				i++
				continue
			}
			// parseOneFilter never throws for bad input; every problem comes back as
			// FilterRejected, so one bad rule cannot stop the rest from being read.
			when (val decision = parseOneFilter(obj)) {
				is FilterParsed -> {
					accepted.add(decision.filter)
					if (Verbose.verboseEnabled && Verbose.debugEnabled) {
						try { Verbose.logInternal("Parsed filter: ${decision.filter.describe()} (total: ${accepted.size})", Verbose.LogLevel.DEBUG, tag)
						} catch(e: Exception) { e.printStackTrace() }
					}
				}
				is FilterRejected -> {
					skipped++
					if (Verbose.verboseEnabled && Verbose.debugEnabled) {
						try { Verbose.logInternal("Skipped filter at index $i: ${decision.reason}", Verbose.LogLevel.DEBUG, tag)
						} catch(e: Exception) { e.printStackTrace() }
					}
				}
			}
			i++
		}
		if (Verbose.verboseEnabled && Verbose.debugEnabled) {
			try { Verbose.logInternal("Parsed ${accepted.size} filters, skipped $skipped (total: ${array.length()})", Verbose.LogLevel.INFO, tag)
			} catch(e: Exception) { e.printStackTrace() }
		}
		return FilterSet(skipped, accepted)
	}

	/**
	 * Checks run in a fixed order, and the first failure is returned as the rejection reason:
	 * attribute, operator, operator support, value array, then the value types.
	 */
	private fun parseOneFilter(obj: JSONObject): Analytics {
		return try {
			val attrStr = obj.optString("attribute", "").takeIf { it.isNotEmpty() }
				?: return FilterRejected("Missing 'attribute' field")

			val locale = Locale.ROOT
			// Attribute names match case-insensitively with Locale.ROOT, so "Screen" and "SCREEN"
			// both select the screen filter regardless of device locale.
			val attribute: Attribute = when (attrStr.lowercase(locale)) {
				"duration"        -> NumericFilter.NUMERIC_FILTER
				"iscrashed"       -> EqualityFilter.EQUALITY_OPS
				"screen"          -> ContainsFilter.CONTAINS_OPS
				"event"           -> TextFilter.TEXT_FILTER
				"noofinteraction" -> ComparisonOperatorSet.INSTANCE
				else              -> return FilterRejected("Unknown attribute: '$attrStr'")
			}
			val supported = attribute.supportedOperators

			val opStr = obj.optString("operator", "").takeIf { it.isNotEmpty() }
				?: return FilterRejected("Missing 'operator' field")

			// screen and event filters also accept "is" / "isnot"
			val operator = if (attribute == TextFilter.TEXT_FILTER || attribute == ContainsFilter.CONTAINS_OPS) {
				// For example {"attribute":"Screen","operator":"is","value":[" Home "]} yields
				// CONTAINS with the value set {"home"}, provided CONTAINS is in the screen
				// filter's supported operators.
				when (opStr.lowercase(locale)) {
					"is"    -> Operator.CONTAINS
					"isnot" -> Operator.NOT_CONTAINS
					else    -> Operator.fromValue(opStr)
				}
			} else {
				Operator.fromValue(opStr)
			} ?: return FilterRejected("Unknown operator: '$opStr'")

			// An operator that exists but is not in the attribute's supported set is rejected, and
			// the reason lists the supported ones.
			if (!supported.contains(operator)) {
				return FilterRejected("Operator '$opStr' not supported for attribute '$attrStr'. Supported: $supported")
			}

			// A missing or empty value array is rejected before any criterion is built, so the
			// readers below always get at least one element.
			val values = obj.optJSONArray("value") ?: return FilterRejected("Missing 'value' array")
			if (values.length() == 0) {
				return FilterRejected("Empty 'value' array")
			}

			val filter: Criterion = when (attribute) {
				NumericFilter.NUMERIC_FILTER, ComparisonOperatorSet.INSTANCE -> readIntArrayFilter(attribute, operator, values)
				// Only the first value is read for the crash attribute; a value that getBoolean
				// cannot read throws JSONException and comes back as a JSON parse error.
				EqualityFilter.EQUALITY_OPS -> BooleanCriterion(values.getBoolean(0), operator)
				TextFilter.TEXT_FILTER, ContainsFilter.CONTAINS_OPS -> readStringSetFilter(attribute, operator, values)
				else -> throw NoWhenBranchMatchedException()
			}
			FilterParsed(filter)
		} catch (e: JSONException) {
			// JSONException, IllegalArgumentException and any other Exception each map to a
			// rejection with their message, so parsing never ends the caller's loop.
			FilterRejected("JSON parse error: " + e.message)
		} catch (e: IllegalArgumentException) {
			FilterRejected("Validation error: " + e.message)
		} catch (e: Exception) {
			FilterRejected("Unexpected error: " + e.message)
		}
	}

	/**
	 * Decides from the current network and the monthly mobile data quota whether the session
	 * folder holding file may be uploaded; it reads the used amount but does not add to it.
	 */
	fun isUploadAllowed(context: Context, file: File): Boolean {
		val currentNetwork = getNetworkType(context)

		// Calendar.MONTH is zero-based, so adding one gives 1 to 12. The stored default of 0 never
		// matches, so the first call ever also resets the quota.
		val month = Calendar.getInstance().get(Calendar.MONTH) + 1
		val current_month = context.getSharedPreferences("UXCamPreferences",Context.MODE_PRIVATE)?.getInt("current_month", 0) ?: 0
		if (current_month != month) {
			// If its a new month, reset the quota.
			context.getSharedPreferences("UXCamPreferences",Context.MODE_PRIVATE)?.edit()?.putInt("current_month", month)?.apply()
			context.getSharedPreferences("UXCamPreferences",Context.MODE_PRIVATE)?.edit()?.putLong("mobile_data_used_size", 0)?.apply()
			if (Verbose.verboseEnabled && Verbose.debugEnabled) {
				try { Verbose.logInternal("New Month $month, resetting quota", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
				} catch(e: Exception) { e.printStackTrace() }
			}
		}

		val config = ServiceContainer.provider.getAppComponents().uploadSettings
		return when {
			// Mobile uploads are checked only when priority is above zero; on mobile with priority
			// 0 or less no branch before else matches, so the upload is refused.
			currentNetwork == NetworkType.MOBILE && config.priority > 0 -> {
				val fileSizeInKB = FileUtils.directorySize(file.parentFile)
				// Priority counts in units of 1024 × 1024. For example priority 2 gives 2,097,152,
				// in the same unit as the directory size and the stored used size.
				val mobileDataLimitInKB = config.priority * 1024L * 1024L
				val usedDataInKB = context.getSharedPreferences("UXCamPreferences",Context.MODE_PRIVATE)?.getLong("mobile_data_used_size", 0) ?: 0
				if (Verbose.verboseEnabled) {
					try { Verbose.logInternal("Used mobile data: $usedDataInKB", Verbose.LogLevel.WARNING, Verbose.LogTag.SESSION)
					} catch(e: Exception) { e.printStackTrace() }
				}
				// Compares the whole parent folder against what is left of the quota. For example
				// limit 2,097,152 and used 2,000,000 leave 97,152, so a 100,000 folder is refused
				// and an error event is logged.
				if (fileSizeInKB > mobileDataLimitInKB - usedDataInKB) {
					if (Verbose.verboseEnabled) {
						try { Verbose.logInternal("Session upload failed with reason: due to monthly mobile data limit which is set to $mobileDataLimitInKB kb", Verbose.LogLevel.ERROR, Verbose.LogTag.SESSION)
						} catch(e: Exception) { e.printStackTrace() }
					}
					val params = HashMap<String, Any>()
					val errorMessage = "[ #event# ]".replace("#event#", "Monthly Data Limit Reached")
					params["site_of_error"] = "DataUsageTrackerImpl::isBelowDataSizeLimit"
					params["data_limit_kb"] = mobileDataLimitInKB.toString()
					RecordingUtils.logError(errorMessage, params)
					return false
				} else {
					true
				}
			}

			// Wi-Fi, which in getNetworkType means any connected network that is not mobile, is
			// always allowed, with no quota check.
			currentNetwork == NetworkType.WIFI -> true
			else -> {
				if (Verbose.verboseEnabled) {
					try { Verbose.logInternal("Session upload failed with reason: due to 3G / WIFI policy", Verbose.LogLevel.ERROR, Verbose.LogTag.SESSION)
					} catch(e: Exception) { e.printStackTrace() }
				}
				false
			}
		}
	}

	companion object {

		/**
		 * Volatile, so a write from one thread is seen by reads on other threads.
		 */
		@JvmField
		@Volatile
		var active: Boolean = false

		/**
		 * DEFAULT is the instance that applySessionFilters uses to call parseFilters.
		 */
		@JvmField
		val DEFAULT = SessionHelper(0)

		@JvmField
		val fallback = SessionHelper(0)

		/**
		 * Counts resumed fragments at every depth. For example two resumed top-level fragments,
		 * one with a child manager holding one resumed child, give 3.
		 */
		@JvmStatic
		fun countResumedFragments(fm: FragmentManager): Int {
			var count = 0
			for (f in fm.fragments) {
				if (f.isResumed) {
					count++
				}
				ServiceContainer.provider.getAppComponents().fragmentUtils()
				val childFm = FragmentUtils.findChildManager(f)
				if (childFm != null) {
					count += countResumedFragments(childFm)
				}
			}
			return count
		}

		/**
		 * The activity comes from the first attached fragment in the list. A fragment then counts
		 * as the visible screen when it covers at least half of the decor view's area.
		 */
		@JvmStatic
		fun getVisibleScreenName(fm: FragmentManager?): String? {
			if (fm == null) return null
			val list = fm.fragments
			val activity = list.firstNotNullOfOrNull { it.activity } ?: return null
			val decorView = activity.window?.decorView ?: return null
			// Width is widened to Long before multiplying so that large displays cannot overflow
			// Int. For example 1080 × 1920 = 2,073,600 gives a threshold of 1,036,800.
			val screenArea = decorView.width.toLong() * decorView.height
			// A zero area means the decor view has not been laid out, so no fragment can pass the
			// threshold and null is returned.
			if (screenArea == 0L) return null
			val threshold = screenArea / 2
			return findVisibleScreenName(threshold, fm.fragments)
		}

		/**
		 * Returns the simple class name of the first fragment in list order whose visible global
		 * rectangle covers at least threshold pixels.
		 */
		@JvmStatic
		fun findVisibleScreenName(threshold: Long, list: List<Fragment>): String? {
			for (frag in list) {
				// Fragments of type v_2 and fragments that are not resumed are never candidates.
				if (frag is androidx.fragment.app.v_2 || !frag.isResumed) continue
				// A nav host is never a candidate itself; only its children are searched, and if
				// none passes, the search moves on to its siblings.
				if (NavHostSupport.isNavHostFragment(frag)) {
					findVisibleScreenName(threshold, frag.childFragmentManager.fragments)
						?.let { return it }
					continue
				}
				val v = frag.view ?: continue
				val location = Rect()
				if (v.getGlobalVisibleRect(location) && location.width().toLong() * location.height() >= threshold) {
					return frag.javaClass.simpleName
				}
			}
			return null
		}

		/**
		 * Maps each fragment, at any depth, to its simple class name. Fragments are keys, so the
		 * same name can appear for several instances.
		 */
		@JvmStatic
		fun collectFragmentNames(fm: FragmentManager?): HashMap<Fragment, String> {
			val map = HashMap<Fragment, String>()
			if (fm == null) return map

			for (f in fm.fragments) {
				map[f] = f.javaClass.simpleName
				// The fragment's own entry is stored before this try, so a failure while walking
				// its children drops only the descendants.
				try {
					ServiceContainer.provider.getAppComponents().fragmentUtils()
					if (FragmentUtils.findChildManager(f) != null) {
						if (f.childFragmentManager.fragments.isNotEmpty()) {
							map.putAll(collectFragmentNames(f.childFragmentManager))
						}
					}
				} catch (_: Exception) {
					/* ignore */
				}
			}

			return map
		}

		/**
		 * Walks map values (not keys), iterables and arrays at any depth, and throws
		 * IllegalArgumentException through require at the first NaN or infinite Double or Float.
		 * Other types pass unchecked.
		 */
		@JvmStatic
		fun validateFiniteNumbers(value: Any?) {
			when (value) {
				null -> return
				is Double -> require(!value.isInfinite() && !value.isNaN())
				is Float -> require(!value.isInfinite() && !value.isNaN())
				is Map<*, *> -> value.values.forEach { validateFiniteNumbers(it) }
				is Iterable<*> -> value.forEach { validateFiniteNumbers(it) }
				is Array<*> -> value.forEach { validateFiniteNumbers(it) }
			}
		}

		/**
		 * Read-modify-write of the session's manifest. It does nothing when there is no storage
		 * root or the manifest is missing or unreadable, so no manifest is created here.
		 */
		@JvmStatic
		fun setUploadError(sessionId: String, error: String?) {
			val file = getManifestFile(sessionId) ?: return
			val manifest = readManifest(file) ?: return
			manifest.lastError = error
			manifest.lastUpdated = System.currentTimeMillis()
			saveManifest(file, manifest)
		}

		@JvmStatic
		fun setUploadStatus(sessionId: String, status: UploadStatus?) {
			val file = getManifestFile(sessionId) ?: return
			val manifest = readManifest(file) ?: return
			// A null status is stored as "WAITING_FOR_DATA".
			manifest.status = status?.name ?: "WAITING_FOR_DATA"
			manifest.lastUpdated = System.currentTimeMillis()
			saveManifest(file, manifest)
		}

		/**
		 * Writes the whole manifest from data. It goes to the data's sourceFile folder when that
		 * is set, otherwise to the session's folder under the storage root, and nothing is written
		 * when neither exists.
		 */
		@JvmStatic
		fun writeUploadManifest(data: SessionRecord) {
			val snapshot = SessionRecord2.fromSessionData(data)
			val directory = data.sourceFile
			val destFile = if (directory != null) {
				File(directory, "upload_manifest.json")
			} else {
				getManifestFile(data.sessionId)
			} ?: return

			saveManifest(destFile, snapshot)
		}

		@JvmStatic
		fun readManifest(file: File?): SessionRecord2? {
			if (file == null || !file.exists()) return null

			try {
				file.inputStream().use { stream ->
					val reader = stream.reader(Charsets.UTF_8)
					// The whole file is read as UTF-8 in 8 KB chunks before parsing, since
					// JSONObject needs the complete text.
					val buffer = CharArray(8 * 1024)
					val sb = StringBuilder()
					while (true) {
						val len = reader.read(buffer)
						if (len == -1) break
						sb.append(buffer, 0, len)
					}
					val json = JSONObject(sb.toString())
					// Only IOException and JSONException are caught below and logged, giving null;
					// any other exception from parsing or fromJson reaches the caller.
					return SessionRecord2.fromJson(json)
				}
			} catch (e: IOException) {
				Verbose.debugE({ "Failed to read upload manifest ${file.absolutePath}: ${e.message}" }, Verbose.LogTag.DEFAULT)
			} catch (e: JSONException) {
				Verbose.debugE({ "Failed to read upload manifest ${file.absolutePath}: ${e.message}" }, Verbose.LogTag.DEFAULT)
			}

			return null
		}

		/** The key a session folder's upload state is read by: its manifest file. */
		@JvmStatic
		fun toSessionKey(sessionId: String): File? = getManifestFile(sessionId)

		/** The upload manifest of a session (status, cancelled flag), or null when there is none. */
		@JvmStatic
		fun getSessionInfo(manifestFile: File?): SessionRecord2? = readManifest(manifestFile)

		/**
		 * Gives the first six hex characters of the SHA-256 digest of the UTF-8 bytes, that is its
		 * first three bytes; null or blank input gives "".
		 */
		@JvmStatic
		fun sha256Prefix(userId: String?): String {
			if (userId.isNullOrBlank()) return ""

			return try {
				val digest = MessageDigest.getInstance("SHA-256")
				val hash = digest.digest(userId.toByteArray(Charsets.UTF_8))
				toHex(hash)
				.take(6)
			} catch (e: NoSuchAlgorithmException) {
				e.printStackTrace()
				// The fallback is the first six characters of the decimal hashCode, which can
				// include a leading minus sign, so its format differs from the hex prefix.
				userId.hashCode().toString().take(6)
			}
		}

		/**
		 * A null array throws at the !! check. Each byte becomes exactly two lowercase hex digits,
		 * so the result is twice the array length.
		 */
		@JvmStatic
		fun toHex(bytes: ByteArray?): String {
			val sb = StringBuilder(bytes!!.size * 2)
			for (b in bytes) {
				// Masking with 0xff drops the sign extension of negative bytes. For example byte
				// -1 gives "ff", and byte 10 gives "a", padded below to "0a".
				val hex = Integer.toHexString(b.toInt() and 0xff)
				if (hex.length == 1) {
					sb.append('0')
				}
				sb.append(hex)
			}
			return sb.toString()
		}

		@JvmStatic
		@Throws(JSONException::class)
		internal fun buildSessionSnapshot(sessionStore: SessionStore2, endSeconds: Float): TimelinePayloadModel {
			// Actions are taken in sorted order, and the start-time, gesture and duration steps
			// below all depend on that order.
			var actions: List<ScreenTransition> = sessionStore.sortedSessions()
			if (actions.size >= 2) {
				val firstAction = actions[0]
				val secondAction = actions[1]
				// a default first action at session start is dropped unless the user interacted before the second action
				if (firstAction.screenName == "unknown" && firstAction.rawSessionTimeUs == 0L) {
					val isSecondActionMostProbablyMainActivity = secondAction.rawSessionTimeUs
					// check if any event, gesture or other record happens before second action
					val interactedBefore =
						sessionStore.listenerEvents.any { it.timestamp < isSecondActionMostProbablyMainActivity } ||
						sessionStore.gestureEvents.any { it.timestamp < isSecondActionMostProbablyMainActivity } ||
						sessionStore.screenEvents.any { it.timestamp < isSecondActionMostProbablyMainActivity } ||
						sessionStore.networkEvents.any { it.timestamp < isSecondActionMostProbablyMainActivity }
					// with earlier interaction the default action is kept, unless the second action starts within 250 ms
					if (!interactedBefore || (!secondAction.isUserTagged && secondAction.rawSessionTimeUs <= 250000L)) {
						// Examples: a second action at 0.1 s that is not user tagged drops the
						// default action even after a tap; a second action at 2 s with a tap at 1
						// s keeps it.
						actions = actions.drop(1)
					}
				}
			}

			val screens: List<TimelineScreenPayload>
			// With no actions the timeline is a single "unknown" screen spanning from 0 to
			// endSeconds, with negative ends clamped to 0, and no gestures.
			if (actions.isEmpty()) {
				screens = listOf(
					TimelineScreenPayload("unknown", null, "", 0.0f, endSeconds.coerceAtLeast(0.0f), null, emptyList())
				)
			} else {
				// start times in seconds, never decreasing
				val startTimes = ArrayList<Float>(actions.size)
				var lastStart = 0.0f
				for (action in actions) {
					// Microseconds become seconds, clamped at 0. Keeping a running maximum means
					// starts of 1.0, 0.5, 2.0 become 1.0, 1.0, 2.0, so durations are never
					// negative.
					val start = (action.rawSessionTimeUs.coerceAtLeast(0L) / 1E06).toFloat().coerceAtLeast(0.0f)
					if (start >= lastStart) {
						lastStart = start
					}
					startTimes.add(lastStart)
				}

				// When two actions share a contextId, the later index wins, so their gestures go
				// to the later screen.
				val indexById = HashMap<Long?, Int>(actions.size)
				for ((index, action) in actions.withIndex()) {
					indexById[action.contextId] = index
				}
				val gesturesPerScreen = Array(actions.size) { ArrayList<GesturePayload>() }

				// Gestures to be ignored are never recorded (GestureUtils.createTapRecord), so every stored one is kept.
				val gestures = sessionStore.gestureEvents
				val indexedGestures: List<IndexedGesture> = if (gestures.isEmpty()) {
					emptyList()
				} else {
					// Gestures are sorted by timestamp, and index is the position in this sorted
					// list. It is the tie-breaker when the list is sorted again below.
					val kept = gestures.sortedBy { it.timestamp }
					// A gesture is marked when its tap is part of a recorded rage tap.
					val marks = HashSet<ec.TapEvent>()
					for (mark in sessionStore.logEvents) {
						marks.addAll(mark.taps)
					}
					val result = ArrayList<IndexedGesture>(kept.size)
					for ((index, gesture) in kept.withIndex()) {
						val gestureId = gesture.gestureId
						var label: String? = gesture.screenActionSnapshot.screenActionJson
						var visible: Boolean? = null
						// Every view update for the same gesture id is applied in store order, and
						// a later non-null value replaces an earlier one.
						for (update in sessionStore.viewEvents) {
							if (update.gestureId == gestureId) {
								val updatedVisible = update.responsive
								if (updatedVisible != null) {
									visible = updatedVisible
								}
								val updatedLabel = update.screenActionJson
								if (updatedLabel != null) {
									label = updatedLabel
								}
							}
						}
						for (named in sessionStore.sensorEvents) {
							if (named.gestureId == gestureId) {
								val name = named.contentName
								if (!label.isNullOrEmpty()) {
									try {
										// A name is added under key "n" only when the label parses
										// as a JSON object; if it does not, the exception is
										// ignored and the label stays as it was. putOpt skips a
										// null name.
										label = JSONObject(label).putOpt("n", name).toString()
									} catch (e: Exception) {
									}
								}
							}
						}
						val override = GestureOverride(label, visible)
						val data = gesture.tapEvent
						val time = data.timeSeconds.coerceAtLeast(0.0f)
						val points = data.subEvents.map { point ->
							PointPayload(point.index, point.x, point.y, point.timeSeconds.coerceAtLeast(0.0f))
						}
						// A visibility from the view updates takes precedence over the tap's own
						// handled flag.
						val resolvedVisible = override.visible ?: data.handled
						val marked = marks.contains(gesture.tapEvent)
						val payload = GesturePayload(
							data.kind, time, data.x, data.y, data.orientation, resolvedVisible, marked, points, override.label
						)
						result.add(IndexedGesture(index, gesture.timestamp, payload))
					}
					// Sorting by time and then by index keeps gestures with equal timestamps in
					// their kept order.
					result.sortWith { a, b -> compareValuesBy(a, b, { it.timeUs }, { it.index }) }
					result
				}

				for (indexed in indexedGestures) {
					// Each gesture goes to the screen active at its time; when no action is found,
					// or its contextId is not among the kept actions, it falls to screen 0.
					val action = sessionStore.sessionAt(indexed.timeUs)
					val screenIndex = (if (action == null) null else indexById[action.contextId]) ?: 0
					gesturesPerScreen[screenIndex].add(indexed.payload)
				}

				val built = ArrayList<TimelineScreenPayload>(actions.size)
				for ((i, action) in actions.withIndex()) {
					val start = startTimes[i]
					val next = startTimes.getOrNull(i + 1)
					// Each screen lasts until the next start, and the last one until endSeconds.
					// For example starts of 1.0 and 3.5 with an end of 10 give durations of 2.5
					// and 6.5.
					val duration = ((next ?: endSeconds) - start).coerceAtLeast(0.0f)
					built.add(
						TimelineScreenPayload(
							action.screenName, action.contextId, action.tagger ?: "", start, duration, action.occlusion, gesturesPerScreen[i]
						)
					)
				}
				screens = built
			}

			val array = JSONArray()
			val projections = ArrayList<EventProjection>()
			// The store holds the internal events (SessionCoordinator.logInternalEvent), in their logged order.
			for (event in sessionStore.listenerEvents) {
				projections.add(EventProjection(event.name, event.timestamp, event.screen, event.properties, true))
			}
			if (projections.isNotEmpty()) {
				// Screens are keyed by contextId as Long so the lookup by action.contextId below
				// can find them; screens without an id are left out.
				val screensById = HashMap<Long?, TimelineScreenPayload>(screens.size)
				for (screen in screens) {
					val id = screen.contextId
					if (id != null) {
						screensById[id.toLong()] = screen
					}
				}
				val noScreens = screens.isEmpty()
				for (projection in projections) {
					try {
						val obj = JSONObject()
						obj.put("name", projection.name)
						var time = projection.timeUs
						if (projection.internal) {
							obj.put("internal", true)
						}
						val params = projection.params
						if (params != null) {
							validateFiniteNumbers(params)
							obj.put("params", JSONObject(params))
						}
						val action = sessionStore.sessionAt(time)
						// For internal events the name comes from the event's own screen, then the
						// "activity" parameter, and only then from the active action or the first
						// screen.
						val screen: String? = if (projection.internal) {
							var name: String? = projection.screenName?.takeIf { it.isNotEmpty() }
								?: (projection.params?.get("activity") as? String)?.takeIf { it.isNotEmpty() }
							if (name.isNullOrEmpty() || name == "unknown") {
								name = when {
									action != null -> resolveScreenName(action, screens)
									!noScreens -> screens[0].activityName
									else -> "unknown"
								}
							}
							name
						} else if (action != null) {
							// Other events take the name of the screen whose id matches the active
							// action, and otherwise a name resolved from the action.
							screensById[action.contextId]?.activityName ?: resolveScreenName(action, screens)
						} else {
							if (!noScreens) screens[0].activityName else "unknown"
						}
						obj.put("screen", screen)
						// Negative times are clamped to 0 before conversion, so no event gets a
						// negative time.
						if (time < 0L) {
							time = 0L
						}
						var seconds = time / 1E06
						if (seconds < 0.0) {
							seconds = 0.0
						}
						obj.put("time", String.format(Locale.ENGLISH, "%.6f", seconds).toDouble())
						array.put(obj)
					} catch (e: Exception) {
						// A failing event, such as one whose params hold NaN, is dropped and
						// counted in projectionFailures, and the remaining events still go into
						// the timeline.
						val metricsRef = SessionMetrics.reference
						metricsRef.projectionFailures.incrementAndGet()
						val tag = Verbose.LogTag.EVENT
						if (Verbose.verboseEnabled && Verbose.debugEnabled) {
							try {
								Verbose.logInternal(
									"Timeline event projection failed for '" + projection.name + "': " +
										(e.message ?: e.javaClass.simpleName),
									Verbose.LogLevel.WARNING,
									tag
								)
							} catch (e1: Exception) {
								e1.printStackTrace()
							}
						}
					}
				}
			}

			// Each event object is serialized on its own, so the payload holds a list of JSON
			// strings rather than a single array.
			val eventJson = ArrayList<String>(array.length())
			for (i in 0 until array.length()) {
				eventJson.add(array.getJSONObject(i).toString())
			}
			// Screen events and network events are passed through as their data's string form,
			// with no filtering.
			val alterationJson = sessionStore.screenEvents.map { it.data.toString() }
			val markerJson = sessionStore.networkEvents.map { it.data.toString() }

			return TimelinePayloadModel(eventJson, screens, alterationJson, markerJson)
		}

		@JvmStatic
		@SuppressLint("MissingPermission")
		fun getNetworkType(context: Context): NetworkType {

			val connectivityManager: ConnectivityManager =
				context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
			return when {
				// Any connected network that is not TYPE_MOBILE, for example Ethernet, counts as
				// WIFI.
				activeNetwork?.isConnected == true && activeNetwork.type != ConnectivityManager.TYPE_MOBILE -> NetworkType.WIFI
				// Mobile is reported only when pe.AppUtils.checkConnectivity returns exactly
				// "mobile"; everything else is NONE.
				pe.AppUtils.checkConnectivity(context) == "mobile" -> NetworkType.MOBILE
				else -> NetworkType.NONE
			}
		}

		@JvmStatic
		fun getTotalMemoryMb(context: Context): Int {
			val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			val memoryInfo = ActivityManager.MemoryInfo()
			activityManager.getMemoryInfo(memoryInfo)
			// totalMem is in bytes, and dividing by 1,048,576 truncates to whole MB. For example
			// 3,221,225,472 bytes give 3072.
			return (memoryInfo.totalMem / (1024 * 1024)).toInt()
		}

		@JvmStatic
		fun getBuildType(context: Context?): BuildType {
			// Without a context the build is treated as RELEASE.
			if (context == null) {
				return BuildType.RELEASE
			}
			return try {
				// Check if app is debuggable (debug build)
				val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

				// Check if installed by a Google installer (release)
				val validInstallers = listOf("com.android.vending", "com.google.android.feedback")
				val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
				val isPositiveInstaller = installerPackageName != null && validInstallers.contains(installerPackageName)

				// Debuggable is checked first, so a debuggable build counts as ALPHA even when it
				// came from a listed installer. Any other installer, or none, gives BETA.
				when {
					isDebuggable -> BuildType.ALPHA
					isPositiveInstaller -> BuildType.RELEASE
					else -> BuildType.BETA
				}
			} catch (e: Exception) {
				// Any exception while checking the flags or the installer gives RELEASE.
				BuildType.RELEASE
			}
		}

		@JvmStatic
		internal fun resolveScreenName(lastAction: ScreenTransition, prevActions: List<TimelineScreenPayload>): String {
			val screenName = lastAction.screenName
			// fallback: если activity name = "unknown", берем из последнего экрана
			if (screenName == "unknown" && !lastAction.ignoreGesture){
				val lastScreen = prevActions.lastOrNull()
				val fallbackName = lastScreen?.activityName
				return if (!fallbackName.isNullOrEmpty() && fallbackName != "unknown") fallbackName else screenName
			}
			return screenName
		}

		/**
		 * Depth-first walk that keeps the last visible fragment found. A visible descendant
		 * replaces its parent, and a later visible sibling replaces earlier results.
		 */
		@JvmStatic
		fun findVisibleFragment(fm: FragmentManager): Fragment? {
			var visible: Fragment? = null
			fm.fragments.forEach { f ->
				if (f.isVisible) visible = f
				ServiceContainer.provider.getAppComponents().fragmentUtils()
				if (FragmentUtils.findChildManager(f) != null) {
					val fragments = f.childFragmentManager.fragments
					if (fragments.isNotEmpty()) {
						findVisibleFragment(f.childFragmentManager)?.let { visible = it }
					}
				}
			}
			return visible
		}

		@JvmStatic
		fun allFragmentsInLayout(fm: FragmentManager): Boolean {
			// Returns false at the first fragment, at any depth, that was not declared in a
			// layout; an empty manager gives true.
			fm.fragments.forEach { f ->
				if (!f.isInLayout) return false
				ServiceContainer.provider.getAppComponents().fragmentUtils()
				val childFm = FragmentUtils.findChildManager(f)
				if (childFm != null && !allFragmentsInLayout(childFm)) return false
			}
			return true
		}

		/** The path of the session folder [name] under the storage root; null without a name. */
		@JvmStatic
		fun sessionDirectory(name: String?): String? = name?.let { util.FileHelper.sessionDirectory(it) }

		@JvmStatic
		fun getManifestFile(sessionId: String): File? {
			// With no storage root the result is null. The path is
			// root/sessionId/upload_manifest.json, and whether the file exists is not checked
			// here.
			return FileUtils.rootPath(true)?.let { sessionDir ->
				File(File(sessionDir), sessionId + File.separator + "upload_manifest.json")
			}
		}

		/**
		 * IOExceptions from temp file creation, writing or the fallback copy reach the caller;
		 * saveManifest catches them.
		 */
		@JvmStatic
		@Throws(IOException::class)
		fun writeFileAtomically(dest: File, content: String) {
			// A destination without a parent cannot take a sibling temp file, so it throws
			// instead.
			val parent = dest.parentFile ?: throw IOException("Manifest destination has no parent: ${dest.absolutePath}")
			// A failed mkdirs is only logged; if the folder is really missing, createTempFile then
			// throws IOException.
			if (!parent.exists() && !parent.mkdirs()) {
				Verbose.debugW({ "Failed to create directory ${parent.absolutePath}" }, Verbose.LogTag.SESSION_UPLOAD)
			}

			// The temp file sits in the destination's own folder so the rename below stays within
			// one file system.
			val tmp = File.createTempFile(dest.name, ".tmp", parent)
			tmp.outputStream().use { output ->
				output.write(content.toByteArray(Charsets.UTF_8))
				output.flush()
				try {
					// Syncing pushes the bytes to storage before the rename makes them visible
					// under the manifest name.
					output.fd.sync()
				} catch (ignored: IOException) {
					// sync failures are ignored
				}
			}
			// The existing manifest is deleted first, and a failed delete is only logged before
			// the rename is tried.
			if (dest.exists()) {
				if (!dest.delete()) {
					Verbose.debugW({ "Failed to delete existing destination manifest ${dest.absolutePath}" }, Verbose.LogTag.DEFAULT)
				}
			}
			val moved = tmp.renameTo(dest)
			if (!moved) {
				// If the temp file is gone, there is nothing to copy and the method returns
				// without writing the destination.
				if (!tmp.exists()) {
					Verbose.debugW({ "Temp file disappeared before move: ${tmp.absolutePath}" }, Verbose.LogTag.DEFAULT)
					return
				}

				// Fallback to stream copy
				tmp.inputStream().use { input ->
					dest.outputStream().use { output ->
						val buffer = ByteArray(8 * 1024)
						// The fallback copies the temp file into dest in 8 KB chunks and then
						// syncs, so the content still arrives when rename fails.
						while (true) {
							val len = input.read(buffer)
							if (len == -1) break
							output.write(buffer, 0, len)
						}
						output.flush()
						try {
							output.fd.sync()
						} catch (ignored: IOException) { }
					}
				}
			}
			// The temp file is removed whether the rename or the copy was used; a failed delete is
			// only logged.
			if (tmp.exists()) {
				if (!tmp.delete()) {
					Verbose.debugW({ "Failed to delete temp file: ${tmp.absolutePath}" }, Verbose.LogTag.DEFAULT)
				}
			}
		}

		/**
		 * JSON and IO failures are logged and not thrown, so callers cannot tell whether the
		 * manifest was saved.
		 */
		@JvmStatic
		fun saveManifest(destFile: File, snapshot: SessionRecord2) {
			try {
				val json = snapshot.toJson().toString()
				writeFileAtomically(destFile, json)

			} catch (e: JSONException) {
				Verbose.debugE({ "Failed to save upload manifest: ${e.message}" }, Verbose.LogTag.DEFAULT)
			} catch (e: IOException) {
				Verbose.debugE({ "Failed to save upload manifest: ${e.message}" }, Verbose.LogTag.DEFAULT)
			}
		}

		/**
		 * Every exception from the delete is swallowed, so the folder may remain after this
		 * returns.
		 */
		@JvmStatic
		fun clearDirectory(directory: File) {
			try {
				FileUtils.deleteDirectory(directory)
			} catch (e: Exception) {
			}
		}

		/**
		 * Builds a criterion whose values are the ints read from [array].
		 */
		@JvmStatic
		@Throws(JSONException::class)
		fun readIntArrayFilter(
			e_: Attribute,
			g_: Operator,
			array: JSONArray
		): AttributeCriterion {
			// A value that getInt cannot read throws JSONException, which parseOneFilter turns
			// into a rejection.
			val ints = IntArray(array.length()) { array.getInt(it) }
			return AttributeCriterion(e_, g_, ints)
		}

		/**
		 * Builds a criterion whose values are the trimmed, lower-cased strings read from [array].
		 */
		@JvmStatic
		@Throws(JSONException::class)
		fun readStringSetFilter(
			e_: Attribute,
			g_: Operator,
			array: JSONArray
		): AttributeCriterion {
			// Duplicates collapse after normalizing: [" Home", "home"] gives {"home"}. The
			// matching session names are normalized the same way in applySessionFilters.
			val values = (0 until array.length())
				.map { array.getString(it).trim().lowercase(Locale.ROOT) }
				.toSet()
			return AttributeCriterion(e_, g_, values)
		}

		/**
		 * Judges a stopped session against the session filter rules of its verification settings
		 * (a crashed session against their crash rules only): kept when every rule matches. A
		 * session that fails is marked cancelled by the data filter ("cancel_session-2" in its
		 * folder), which the upload pass reports and drops.
		 */
		@JvmStatic
		fun applySessionFilters(session: SessionContext, durationMs: Long, isCrashed: Boolean): FilterResult {
			// Missing "data" or "settings" objects leave both rule arrays null, which gives zero
			// criteria and a pass.
			val settings = session.metadata.optJSONObject("data")?.optJSONObject("settings")
			val config = FilterConfig(settings?.optJSONArray("sessionFilterRules"), settings?.optJSONArray("videoFilterRules"))
			// The config is stored in the shared container before judging, so it is replaced on
			// every call, whatever the result.
			ServiceContainer.getInstance().filterConfig = config
			val store = ServiceContainer.getInstance().getSessionStore()
			// Rule values are trimmed and lower-cased when parsed, so the session's names are too.
			val context = SessionContext2(
				(durationMs / 1000).toInt(), store.gestureEvents.size, isCrashed,
				store.listenerEvents.map { it.name.trim().lowercase(Locale.ROOT) }.toSet(),
				store.sortedSessions().map { it.screenName.trim().lowercase(Locale.ROOT) }.toSet()
			)
			// Crashed sessions use the crash rule parser, with an empty array standing in for
			// missing rules. Other sessions use parseFilters, where invalid rules are skipped
			// rather than counted as failures.
			val criteria = if (isCrashed) CrashRuleFilter.parseCrashRules(config.sessionFilterRules ?: JSONArray()).criteria
				else DEFAULT.parseFilters(config.sessionFilterRules).criteria
			// Every criterion is evaluated, so all failures are reported, not only the first. For
			// example a duration of 5,999 ms becomes 5 seconds in the context.
			val failures = criteria.filter { !it.evaluate(context) }.map { it.describe() }
			val result = FilterResult(failures.isEmpty(), failures, mapOf("session" to context))
			if (!result.passed) {
				// The marker name is "cancel_session-" plus the reason code. An IOException from
				// createNewFile is not caught here.
				File(session.sessionFolder, "cancel_session-" + CancelReason.DATA_FILTER.code).createNewFile()
			}
			if (Verbose.verboseEnabled && Verbose.debugEnabled) {
				try { Verbose.logInternal("Session filter (${criteria.size} rules) ${if (result.passed) "passed" else "failed: $failures"} for $context", Verbose.LogLevel.INFO, Verbose.LogTag.SESSION)
				} catch(e: Exception) { e.printStackTrace() }
			}
			return result
		}
	}
}

/** A kept gesture with its order in the kept list and its session time, for sorting. */
private class IndexedGesture(val index: Int, val timeUs: Long, val payload: GesturePayload)

/** The label and visibility that a gesture's recorded updates override. */
private class GestureOverride(val label: String?, val visible: Boolean?)

/** One event as it is written to the timeline. */
private class EventProjection(val name: String, val timeUs: Long, val screenName: String?, val params: Map<String, Any?>?, val internal: Boolean)

/** Counters of the timeline build. */
internal object SessionMetrics {
	/**
	 * reference returns the object itself; projectionFailures is incremented atomically, once for
	 * each event that buildSessionSnapshot drops.
	 */
	val reference get() = this
	val projectionFailures = java.util.concurrent.atomic.AtomicInteger()
}
