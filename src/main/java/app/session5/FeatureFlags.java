/*
 * Answers whether a named feature is on. Any entry in the shared cache overrides a fixed table of
 * built-in defaults.
 */
package app.session5;

import java.util.LinkedHashMap;

public abstract class FeatureFlags {
    /**
     * Any code can write this map. A stored value always wins, even false over a default of true.
     */
    public static final LinkedHashMap<String, Boolean> cache = new LinkedHashMap<>();

    public static boolean isEnabled(String key) {
        // Cached values take precedence over the built-in defaults

        Boolean cached = cache.get(key);
        if (cached != null) return cached.booleanValue();

        // Built-in defaults
        switch (key) {
            case "atomic_file_operations":
            case "thread_safe_video_handler":
            case "smart_upload_queue":
            case "modular_file_processor":
            case "unified_memory_management":
            case "enhanced_session_bundler":
            case "session_state_manager":
            case "self_healing_enabled":
            case "auto_recovery":
            case "advanced_telemetry":
            case "streaming_encryption":
                return true;
            // crash_safe_video is listed on its own but returns the same false as the default.
            case "crash_safe_video":
                return false;
            default:
                return false;
        }
    }
}
