package app.tasks

import androidx.appcompat.widget.v_2

/**
 * The notice that [holder]'s value changed to [value], posted on the holder's route; no listener
 * list is kept on the holder here, so running it delivers nothing further.
 */
class ValueUpdate(@JvmField val holder: v_2, @JvmField val value: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
    }
}
