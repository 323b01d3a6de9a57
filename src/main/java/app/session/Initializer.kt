package app.session

import app.security.AeadKeyBuilder
import app.session5.ScreenTagDecision
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters
import java.security.GeneralSecurityException

/** Screen names per activity identity hash and the last recorded screen decision (kind 10). */
class Initializer(val kind: Int) {
    @Volatile
    var lastDecision: ScreenTagDecision? = null
    /** Manual or fragment names set for an activity; they win over automatic names. */
    val activityNames = LinkedHashMap<Int, String>()
    /** Last name recorded per activity. */
    val resolvedNames = HashMap<Int, String>()
    val fallbackNames = HashMap<Int, String>()
    val fragmentActivities = HashSet<Int>()
    val identityHashes: HashSet<Int> get() = fragmentActivities

    /** The AES-CTR-HMAC parameters role (StorageCipherHandler): each part is set once its check passes. */
    constructor() : this(0)

    @JvmField
    var keySize: Int? = null
    @JvmField
    var hmacKeySize: Int? = null
    @JvmField
    var tagSize: Int? = null
    @JvmField
    var hashId: AesCtrHmacAeadParameters.HashType? = null
    @JvmField
    var variant: Variant = Variant.DEFAULT

    @Throws(GeneralSecurityException::class)
    fun buildParameters(): AesCtrHmacAeadParameters =
        AeadKeyBuilder.ctrHmacParameters(keySize!!, hmacKeySize!!, tagSize!!, hashId!!, variant)

    fun setTimelineSnapshot(decision: ScreenTagDecision) {
        lastDecision = decision
        resolvedNames[decision.activityId] = decision.screenName
        // A name kept for the activity while its tag waited is applied now; later tags name themselves.
        activityNames.remove(decision.activityId)
    }
}
