package app.session5

/**
 * The step an initializing session has reached.
 */
internal enum class InitPhase
