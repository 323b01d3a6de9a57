package app.session5

/**
 * What SessionManager3.startSession3 returns: an ImmediateResult or a VerifyAction.
 */
abstract class ResolveResult
