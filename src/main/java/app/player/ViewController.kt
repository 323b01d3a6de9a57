package app.player

/**
 * An ExoPlayer controller wrapper (SessionStartTask type 0): [host] holds the player, whose flag
 * [Player.l0] changes are posted to its handler [Player.m].
 */
class ViewController(@JvmField val host: Host) {
    class Host(@JvmField val player: Player)

    class Player(@JvmField val m: MessageTarget) {
        @JvmField
        var l0: Boolean = false
    }

    /** Receives a message: its code and its object. */
    fun interface MessageTarget {
        fun e(what: Int, obj: Any?)
    }
}
