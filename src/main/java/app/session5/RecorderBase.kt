package app.session5

/**
 * Outcome of a verification request: SettingsSuccess or FailureResult2.
 */
sealed class RecorderBase
