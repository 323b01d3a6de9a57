/*
 * Maps an operator token, compared in lowercase, to an Operator, so "EQ" and "is" both give
 * EQUALS; an unrecognized token yields null.
 */
package app.session5

internal object OperatorParser {
  fun parse(operator: String): Operator? = when (operator.lowercase()) {
    "eq", "is" -> Operator.EQUALS
    "neq", "isnot" -> Operator.NOT_EQUALS
    "gt&lt" -> Operator.BETWEEN
    "gt" -> Operator.GT
    "lt" -> Operator.LT
    "gteq" -> Operator.GTEQ
    "lteq" -> Operator.LTEQ
    else -> null
  }
}
