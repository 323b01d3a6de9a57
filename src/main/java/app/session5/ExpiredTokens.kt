/*
 * A TokenResult variant that carries only a reason string.
 */
package app.session5

internal data class ExpiredTokens(val reason: String) : TokenResult()
