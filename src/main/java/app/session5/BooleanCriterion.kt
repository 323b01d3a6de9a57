/*
 * Matches the session's crash flag against an expected boolean, using only equality or inequality,
 * and reports itself as an equality filter whose id is its priority.
 */
package app.session5

class BooleanCriterion(val expected: Boolean, val operator: Operator) :
    Criterion {

    init {
        // Any other operator makes construction throw IllegalArgumentException.
        require(operator in listOf(Operator.EQUALS, Operator.NOT_EQUALS)) {
            "BooleanCriterion only supports EQUALS and NOT_EQUALS operators, got: $operator"
        }
    }

    override fun evaluate(context: SessionContext2) = when (operator) {
        // For example, expected false with a session that did not crash gives true.
        Operator.EQUALS -> context.isCrashed == expected
        Operator.NOT_EQUALS -> context.isCrashed != expected
        else -> false // Should never reach here due to init check
    }

    override fun type() = EqualityFilter.EQUALITY_OPS

    override fun priority(): Int = EqualityFilter.EQUALITY_OPS.id
}
