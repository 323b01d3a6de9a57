package app.session5;

/** The base of the screen states; subclasses extend it through ScreenStateBase. */
public abstract class ScreenState {
    protected ScreenState(Object marker) {
    }
}
