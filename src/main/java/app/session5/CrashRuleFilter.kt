package app.session5

import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray
import uxcam.helper.CrashFilterEngine

/**
 * Builds a crash-only filter engine from the backend filter rules.
 */
object CrashRuleFilter {

    /**
     * One parser instance is shared by every call.
     */
    private val ruleParser = SessionHelper()

    /**
     * Parses the backend filter JSON array and extracts only crash-related rules.
     */
    fun parseCrashRules(criteria: JSONArray): CrashFilterEngine {
        // Parse all rule types from backend JSON using standard parser
        val parsedData = ruleParser.parseFilters(criteria)

        // Keep only the rules used for crash detection
        val crashRules = parsedData.criteria
            .filter { it.type() == EqualityFilter.EQUALITY_OPS }

        val loggerTAG = Verbose.LogTag.DEFAULT
        // The summary is logged only when both the verbose and debug flags are on.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            // A logging failure is printed and swallowed, so the engine is still returned.
            try {
                Verbose.logInternal("Crash-only filter engine: ${crashRules.size} crash rules " +
                        "(${parsedData.criteria.size - crashRules.size} non-crash rules ignored)",
                    Verbose.LogLevel.DEBUG, loggerTAG)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return CrashFilterEngine(crashRules)
    }

}
