/*
 * Declares an empty final class with no fields or methods.
 */
package app.session5;

public final class NoOpHolder {
}
