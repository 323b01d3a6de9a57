package app.session5

enum class Operator {
    CONTAINS, NOT_CONTAINS, EQUALS, NOT_EQUALS, GT, GTEQ, LT, LTEQ, BETWEEN;

    companion object {
        fun fromValue(value: String): Operator? = OperatorParser.parse(value)
    }
}
