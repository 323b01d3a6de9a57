package app.session5

/**
 * Token result that carries the successful settings response.
 */
data class ValidTokens(val result: SettingsSuccess) : TokenResult()
