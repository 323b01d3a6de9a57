package app.session5;

/**
 * Every subclass passes null to the BaseBox constructor through this base.
 */
public abstract class RecorderBaseState extends BaseBox {
    protected RecorderBaseState() { super(null); }
}
