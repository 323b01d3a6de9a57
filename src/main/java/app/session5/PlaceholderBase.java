package app.session5;

/**
 * The base of PlaceholderBox; it declares nothing.
 */
public abstract class PlaceholderBase {
}
