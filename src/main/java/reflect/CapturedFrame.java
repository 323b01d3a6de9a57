package reflect;

/**
 * A type as seen by reflection (the return type of a Callable).
 */
public interface CapturedFrame {
}
