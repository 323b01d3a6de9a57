/*
 * Defines one shared Attribute instance holding the seven comparison operators, from EQUALS
 * through BETWEEN, along with the number 2, which is passed unchanged to the Attribute
 * constructor.
 */
package app.session5;

import filter.Attribute;

import java.util.Set;

public final class ComparisonOperatorSet extends Attribute {
    public static final ComparisonOperatorSet INSTANCE;

    static {
        Set COMPARISON_OPS = kotlin.collections.SetsKt.setOf(new Operator[]{Operator.EQUALS, Operator.NOT_EQUALS, Operator.GT, Operator.GTEQ, Operator.LT, Operator.LTEQ, Operator.BETWEEN});

        INSTANCE = new ComparisonOperatorSet(2, COMPARISON_OPS);
    }

    public ComparisonOperatorSet(int i, Set set) {
        super(i, set);
    }
}
