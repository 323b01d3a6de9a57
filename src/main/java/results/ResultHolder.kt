package results

import io.flutter.plugin.common.MethodChannel

/** Holds the Flutter call's result that a deferred error report is sent to. */
class ResultHolder(@JvmField val result: MethodChannel.Result)
