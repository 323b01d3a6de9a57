/*
 * Calls flush on the given frame sink from a private suspend function.
 */
package app.session5

private suspend fun FlushSuspendLambda(source: SurfaceFrameSink) = source.flush()
