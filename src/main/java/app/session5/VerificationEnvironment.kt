/*
 * Holds a verification type with an optional base URL and headers that default to empty.
 */
package app.session5

data class VerificationEnvironment(
    val type: VerificationType,
    val baseUrl: String? = null,
    val customHeaders: Map<String, String> = emptyMap()
)
