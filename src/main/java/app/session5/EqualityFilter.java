/*
 * Attribute subclass whose shared EQUALITY_OPS instance pairs attribute 3 with the equals and
 * not-equals operators via setOf.
 */
package app.session5;

import java.util.Set;

import filter.Attribute;

public final class EqualityFilter extends Attribute {
    public static final EqualityFilter EQUALITY_OPS =
            new EqualityFilter(3, kotlin.collections.SetsKt.setOf(new Operator[] { Operator.EQUALS, Operator.NOT_EQUALS }));

    public EqualityFilter(int attribute, Set operators) {
        super(attribute, operators);
    }
}
