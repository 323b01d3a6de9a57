package app.session5

import com.uxcam.start.ProcessLifecycleInitializer

/**
 * Helper class to centralize reflection usage for AndroidX Lifecycle.
 * Handles missing classes and methods so that registration fails softly.
 */
object LifecycleObserverRegistrar {
    // Lazy evaluation: Check if the AndroidX Lifecycle classes are available only when first needed
    private val registrationSupported by lazy {
        // This check is resolved once. If either class is missing, registration returns false from
        // then on and is never retried.
        try {
            Class.forName("androidx.lifecycle.ProcessLifecycleOwner")
            Class.forName("androidx.lifecycle.LifecycleObserver")
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns true only when the reflective call succeeds. Every failure caught below returns
     * false instead of throwing.
     */
    fun isProcessLifecycleSupported(): Boolean = registrationSupported

    fun registerSessionRepository(sessionRepository: SessionManager2): Boolean = if (registrationSupported) {
        try {
            val registerMethod = ProcessLifecycleInitializer::class.java
                .getDeclaredMethod("registerObserver", SessionManager2::class.java)

            // The null receiver means registerObserver must be static. Otherwise the call throws,
            // the exception is caught, and the method returns false.
            registerMethod.invoke(null, sessionRepository)
            true
        } catch (e: ClassNotFoundException) {
            // AndroidX Lifecycle is not on the classpath. Safe to ignore.
            false
        } catch (e: Exception) {
            // Failed for other reasons (NoSuchMethodException, IllegalAccessException, etc.).
            false
        } catch (e: NoClassDefFoundError) {
            false
        }
    } else {
        false
    }
}
