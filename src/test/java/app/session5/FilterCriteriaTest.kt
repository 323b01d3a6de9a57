package app.session5

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Session filter rules (criteria and their operators) judged against a session's context. */
class FilterCriteriaTest {

    private fun session(duration: Int, interactions: Int, crashed: Boolean) =
        SessionContext2(duration, interactions, crashed, setOf("purchase"), setOf("Home", "Cart"))

    @Test
    fun numericOperatorsFromRuleText() {
        val between = AttributeCriterion(NumericFilter.NUMERIC_FILTER, Operator.fromValue("gt&lt")!!, intArrayOf(10, 20))
        assertFalse(between.evaluate(session(10, 0, false)))
        assertTrue(between.evaluate(session(11, 0, false)))
        assertFalse(between.evaluate(session(20, 0, false)))

        val atLeast = AttributeCriterion(ComparisonOperatorSet.INSTANCE, Operator.fromValue("GTEQ")!!, intArrayOf(3))
        assertTrue(atLeast.evaluate(session(0, 3, false)))
        assertFalse(atLeast.evaluate(session(0, 2, false)))
        assertEquals(null, Operator.fromValue("like"))
    }

    @Test
    fun eventsScreensAndCrash() {
        assertTrue(AttributeCriterion(TextFilter.TEXT_FILTER, Operator.CONTAINS, setOf("signup", "purchase")).evaluate(session(1, 1, false)))
        assertTrue(AttributeCriterion(ContainsFilter.CONTAINS_OPS, Operator.NOT_CONTAINS, setOf("Checkout")).evaluate(session(1, 1, false)))
        assertFalse(AttributeCriterion(ContainsFilter.CONTAINS_OPS, Operator.NOT_CONTAINS, setOf("Cart")).evaluate(session(1, 1, false)))

        val notCrashed = BooleanCriterion(true, Operator.NOT_EQUALS)
        assertTrue(notCrashed.evaluate(session(1, 1, false)))
        assertFalse(notCrashed.evaluate(session(1, 1, true)))
        assertEquals(EqualityFilter.EQUALITY_OPS, notCrashed.type())
    }

    @Test
    fun settingsRulesDecideWhichStoppedSessionIsKept() {
        val rules = JSONArray().put(JSONObject().put("attribute", "event").put("operator", "is").put("value", JSONArray().put(" Purchase")))
        val settings = JSONObject().put("data", JSONObject().put("settings", JSONObject().put("sessionFilterRules", rules)))
        fun stopped(event: String, crashed: Boolean): File {
            val store = ServiceContainer.getInstance().getSessionStore()
            store.listenerEvents.clear()
            store.addEvent(EventLogged(event, 0L, null, "Home"))
            val folder = Files.createTempDirectory("session").toFile()
            val session = SessionContext("local", "backend", VerifiedSettings(null, true, true, 3, 4, settings), folder, 0L, null, null)
            SessionHelper.applySessionFilters(session, 5000L, crashed)
            return folder
        }
        assertFalse(File(stopped("purchase", false), "cancel_session-2").exists())
        assertTrue(File(stopped("browse", false), "cancel_session-2").exists())
        // A crashed session is judged by the crash rules only: none here, so it is kept.
        assertFalse(File(stopped("browse", true), "cancel_session-2").exists())
    }

    @Test(expected = IllegalArgumentException::class)
    fun unsupportedOperatorRejected() {
        AttributeCriterion(NumericFilter.NUMERIC_FILTER, Operator.BETWEEN, intArrayOf(7, 3))
    }
}
