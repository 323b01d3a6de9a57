package app.session5

/**
 * One gesture of a screen in the timeline payload, as JsonPayloadBuilder writes it: kind [type], session
 * time [time] in seconds, position, [target] (orientation), [flagged] (visible), [ignored] (marked), its
 * touch [points] and its label JSON [properties].
 */
internal class GesturePayload(
    val type: Int,
    val time: Float,
    val x: Int,
    val y: Int,
    val target: Int,
    val flagged: Boolean,
    val ignored: Boolean,
    val points: List<PointPayload>,
    val properties: String?,
)

/** One touch sample of a gesture: pointer id, position and session time in seconds. */
internal class PointPayload(val pointerId: Int, val x: Int, val y: Int, val time: Float)
