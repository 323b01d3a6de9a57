package environment

/** The app's build: debuggable (ALPHA), not from a store installer (BETA), or a store install (RELEASE). */
enum class BuildType {
    ALPHA, BETA, RELEASE
}
