package app.session5;

/**
 * Every subclass passes null to the Box constructor through this base.
 */
public abstract class RecorderBaseState extends Box {
    protected RecorderBaseState() { super(null); }
}
