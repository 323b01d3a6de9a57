/*
 * Token result that wraps a successful settings response.
 */
package app.session5

internal data class ValidTokens(val result: SettingsSuccess) : TokenResult()
