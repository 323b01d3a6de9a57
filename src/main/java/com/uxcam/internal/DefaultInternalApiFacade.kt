package com.uxcam.internal

/** Values set through the SDK's internal API, such as the screen name a Flutter host reports. */
class DefaultInternalApiFacade {
    @Volatile
    var automaticScreenName: String? = null
}
