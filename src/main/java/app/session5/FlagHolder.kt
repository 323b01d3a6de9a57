package app.session5

import kotlinx.coroutines.delay

/** A flag that is set once a delay has passed. */
class FlagHolder {
    @Volatile
    var isSet = false

    suspend fun awaitDelay(delayMillis: Long) {
        delay(delayMillis)
        isSet = true
    }
}
