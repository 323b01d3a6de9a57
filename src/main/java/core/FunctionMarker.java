package core;

/**
 * Marks a function type.
 */
public interface FunctionMarker {
}
