package app.session5

/**
 * State of a session's cached upload tokens: ValidTokens, ExpiredTokens or NoOpRecord (no entry).
 */
abstract class TokenResult
