/*
 * Text attribute filter that passes 4 and the CONTAINS and NOT_CONTAINS operators to Attribute.
 */
package app.session5;

import java.util.Set;

public final class TextFilter extends filter.Attribute {
	public static final TextFilter TEXT_FILTER;

	static {
		Operator operator = Operator.CONTAINS;
		Operator operator2 = Operator.NOT_CONTAINS;
		TEXT_FILTER = new TextFilter(4, kotlin.collections.SetsKt.setOf(new Operator[]{operator, operator2}));
	}

	public TextFilter(int i, Set<? extends Operator> set) {
		super(i, set);
	}
}
