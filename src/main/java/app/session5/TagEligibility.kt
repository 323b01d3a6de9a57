package app.session5

/** Accepted when no reject reason is given. */
class TagEligibility(val reason: RejectReason? = null) {
    val accepted: Boolean get() = reason == null
}
