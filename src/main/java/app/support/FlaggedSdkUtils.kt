package app.support

/** The flagged variant of [SdkUtils]. */
class FlaggedSdkUtils(kind: Int) : SdkUtils(kind)
