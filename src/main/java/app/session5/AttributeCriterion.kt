/*
 * Checks one condition on a session: an attribute, an operator and expected values. One
 * constructor takes a set of strings for text and contains attributes with CONTAINS or
 * NOT_CONTAINS. The other takes an int array for numeric and comparison attributes, and checks the
 * operator against the attribute's supported list and the value count. Both constructors reject
 * bad input through require, which throws IllegalArgumentException. evaluate picks the session's
 * value by attribute, casts the stored values back to the form its constructor kept, and applies
 * the operator.
 */
package app.session5

import filter.Attribute

class AttributeCriterion : Criterion {
    
    private val operator: Operator
    private val expectedValues: Any // Set<String> for collection criteria, IntArray for numeric criteria
    val attribute: Attribute
    val attributeId: Int get() = attribute.id
    /**
     * The attribute doubles as the criterion's type and its id as its priority, so criteria on one
     * attribute share both.
     */
    override fun type() = attribute
    override fun priority() = attribute.id
    
    
    /**
     * Constructor for string collection attributes (EventAttribute and ScreenAttribute)
     */
    constructor(attribute: Attribute, operator: Operator, expectedValues: Set<String>) {
        this.attribute = attribute
        this.operator = operator
        this.expectedValues = expectedValues
        
        require(attribute is TextFilter || attribute is ContainsFilter) {
            "CollectionCriterion only supports Event and Screen attributes, got: $attribute"
        }
        
        require(operator in listOf(Operator.CONTAINS, Operator.NOT_CONTAINS)) {
            "CollectionCriterion only supports CONTAINS and NOT_CONTAINS operators, got: $operator"
        }
        
        // An empty set is refused at construction rather than left for evaluate to treat as
        // matching nothing.
        require(expectedValues.isNotEmpty()) {
            "Expected values cannot be empty for $operator operator"
        }
    }
    
    /**
     * Constructor for numeric attributes (DurationAttribute and InteractionCountAttribute)
     */
    constructor(attribute: Attribute, operator: Operator, numericValues: IntArray) {
        this.attribute = attribute
        this.operator = operator
        this.expectedValues = numericValues
        
        require(attribute is NumericFilter || attribute is ComparisonOperatorSet) {
            "NumericCriterion only supports Duration and InteractionCount attributes, got: $attribute"
        }
        
        // Beyond the kind check, the attribute's own operator list decides which comparisons are
        // allowed.
        val supportedOperators = attribute.supportedOperators
        require(operator in supportedOperators) {
            "Operator $operator is not supported for attribute $attribute. Supported operators: $supportedOperators"
        }
        
        when (operator) {
            Operator.BETWEEN -> {
                require(numericValues.size == 2) {
                    "BETWEEN operator requires exactly 2 values, got: ${numericValues.size}"
                }
                // Bounds must be strictly ascending, so [5, 5] is refused; evaluate then treats
                // both bounds as exclusive.
                require(numericValues[0] < numericValues[1]) {
                    "BETWEEN operator requires values[0] < values[1], got: [${numericValues[0]}, ${numericValues[1]}]"
                }
            }
            else -> {
                require(numericValues.size == 1) {
                    "Operator $operator requires exactly 1 value, got: ${numericValues.size}"
                }
            }
        }
    }
    
    override fun evaluate(context: SessionContext2): Boolean {
        return when {
            // Collection criteria: EventAttribute and ScreenAttribute
            (attribute is TextFilter || attribute is ContainsFilter) -> {
                // Events feed TEXT_FILTER and screens feed CONTAINS_OPS; any other attribute of
                // these kinds makes evaluate return false.
                val sessionValues = when (attribute) {
                    TextFilter.TEXT_FILTER -> context.events
                    ContainsFilter.CONTAINS_OPS -> context.screens
                    else -> return false
                }

                @Suppress("UNCHECKED_CAST")
                val expectedValuesSet = expectedValues as Set<String>
                // True when at least one expected value occurs in the session's values: expected
                // {a, b} against events [b, c] gives true, so CONTAINS passes and NOT_CONTAINS
                // fails.
                val containsAnyExpected = expectedValuesSet.isNotEmpty() && expectedValuesSet.any { sessionValues.contains(it) }

                when (operator) {
                    Operator.CONTAINS -> containsAnyExpected
                    Operator.NOT_CONTAINS -> !containsAnyExpected
                    else -> false // Unsupported operators
                }
            }
            
            // For NumericCriterion, handle Duration and InteractionCount
            (attribute is NumericFilter || attribute is ComparisonOperatorSet) -> {
                // Duration feeds NUMERIC_FILTER and interaction count feeds INSTANCE; other
                // attributes of these kinds return false.
                val sessionValue = when (attribute) {
                    NumericFilter.NUMERIC_FILTER -> context.duration
                    ComparisonOperatorSet.INSTANCE -> context.interactionCount
                    else -> return false
                }
                
                val expectedIntArray = expectedValues as IntArray
                
                when (operator) {
                    // Single-value operators compare against index 0, which the constructor's size
                    // check ensures exists.
                    Operator.EQUALS -> sessionValue == expectedIntArray[0]
                    Operator.NOT_EQUALS -> sessionValue != expectedIntArray[0]
                    Operator.GT -> sessionValue > expectedIntArray[0]
                    Operator.GTEQ -> sessionValue >= expectedIntArray[0]
                    Operator.LT -> sessionValue < expectedIntArray[0]
                    Operator.LTEQ -> sessionValue <= expectedIntArray[0]
                    // Exclusive at both ends: with values [5, 10], a session value of 7 matches
                    // but 5 or 10 do not.
                    Operator.BETWEEN -> sessionValue > expectedIntArray[0] && sessionValue < expectedIntArray[1]
                    else -> false // Unsupported operators
                }
            }
            
            else -> false
        }
    }
    
}
