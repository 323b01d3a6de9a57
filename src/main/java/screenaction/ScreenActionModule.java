package screenaction;

/** The screen-action module the container is built with; gesture configs take its action tracker. */
public class ScreenActionModule {
    private Object actionTracker;

    public Object getActionTracker() {
        return actionTracker;
    }
}
