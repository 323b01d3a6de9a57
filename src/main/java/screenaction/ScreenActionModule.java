package screenaction;

/** The screen-action module the container is built with; gesture configs take its action tracker. */
public class ScreenActionModule {
    /** The process-wide module; the container holder creates it on first use. */
    public static ScreenActionModule instance;

    private Object actionTracker;

    /** The screen tagger, whose delegate holds the tap payloads waiting for their gesture; null before the start task. */
    public tagging.ScreenTagger getTagged() {
        return tagging.ScreenTagger.getInstance();
    }

    public Object getActionTracker() {
        return actionTracker;
    }
}
