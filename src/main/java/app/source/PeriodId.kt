package app.source

/** Identifies a media period: its uid and window sequence number. */
class PeriodId(@JvmField val uid: Any?, @JvmField val windowSequenceNumber: Long)
