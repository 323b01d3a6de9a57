/*
 * Abstract ScreenState base whose constructor always passes null to its superclass.
 */
package app.session5;

public abstract class ScreenStateBase extends ScreenState {
    protected ScreenStateBase() { super(null); }
}
