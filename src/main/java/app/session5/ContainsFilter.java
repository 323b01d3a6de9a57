/*
 * Attribute subclass whose shared CONTAINS_OPS instance pairs attribute 5 with the contains and
 * not-contains operators, built through Kotlin's setOf.
 */
package app.session5;

import java.util.Set;

import filter.Attribute;

public final class ContainsFilter extends Attribute {
    public static final ContainsFilter CONTAINS_OPS =
            new ContainsFilter(5, kotlin.collections.SetsKt.setOf(new Operator[] { Operator.CONTAINS, Operator.NOT_CONTAINS }));

    public ContainsFilter(int attribute, Set operators) {
        super(attribute, operators);
    }
}
