/*
 * An empty PlaceholderBase subclass that adds no fields or methods.
 */
package app.session5;

public final class PlaceholderBox extends PlaceholderBase {
}
