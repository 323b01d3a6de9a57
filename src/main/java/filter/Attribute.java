package filter;

import java.util.Set;

import app.session5.Operator;

/**
 * A filter-rule attribute: its id (also its priority) and the operators a rule on it may use.
 */
public abstract class Attribute {
    private final int id;
    private final Set<? extends Operator> supportedOperators;

    protected Attribute(int id, Set<? extends Operator> supportedOperators) {
        this.id = id;
        this.supportedOperators = supportedOperators;
    }

    public final int getId() {
        return id;
    }

    public final Set<? extends Operator> getSupportedOperators() {
        return supportedOperators;
    }
}
