package app.session5

/**
 * DEFAULT has no base URL of its own; CUSTOM carries the one the host set.
 */
enum class VerificationType {
    DEFAULT,
    CUSTOM,
}
