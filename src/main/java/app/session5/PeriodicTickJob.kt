/*
 * Emits a frame at once, then on a fixed grid of start + k·interval, skipping grid points already
 * passed, until running turns false.
 */
package app.session5

import kotlinx.coroutines.delay

class PeriodicTickJob(private val owner: FrameFeeder) {

  suspend fun run() {
    var nextTs = owner.clock()
    if (!owner.running.get()) return
    owner.emitFrame()

    while (true) {
      nextTs += owner.interval
      val now = owner.clock()
      // Skip ticks that have already passed
      while (nextTs <= now) nextTs += owner.interval
      // Rounds the remaining gap up to whole milliseconds: a gap of 1_500_000 gives 2.
      val delayMs = ((nextTs - now + 999_999) / 1_000_000).toLong()
      if (delayMs > 0) delay(delayMs)

      if (!owner.running.get()) break
      owner.emitFrame()
    }
  }
}
