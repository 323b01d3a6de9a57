package app.channel

import io.flutter.plugin.common.MethodChannel

/** Replies to a Flutter method call through [result]. */
class ResultReplier(@JvmField val result: MethodChannel.Result)
