package app.session5;

/**
 * Declares no members; it serves only as a common type.
 */
public abstract class ProcessingState {
}
