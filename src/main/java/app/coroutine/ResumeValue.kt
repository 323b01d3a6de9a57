package app.coroutine

/** The dispatcher a suspended continuation is resumed on, undispatched (HandlerContext role). */
typealias ResumeValue = kotlinx.coroutines.CoroutineDispatcher
