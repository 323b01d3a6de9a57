package app.metrics

import android.media.metrics.PlaybackSession

/** Reports playback metrics events to the platform [playbackSession]. */
class MetricsReporter(@JvmField val playbackSession: PlaybackSession)
