/*
 * Numeric attribute filter that passes 1 and seven operators to Attribute: equality, inequality,
 * the four orderings and BETWEEN.
 */
package app.session5;

import java.util.Set;

public final class NumericFilter extends filter.Attribute {
	public static final NumericFilter NUMERIC_FILTER = new NumericFilter(1, kotlin.collections.SetsKt.setOf(new Operator[]{Operator.EQUALS, Operator.NOT_EQUALS, Operator.GT, Operator.GTEQ, Operator.LT, Operator.LTEQ, Operator.BETWEEN}));

	public NumericFilter(int i, Set<? extends Operator> set) {
		super(i, set);
	}
}
