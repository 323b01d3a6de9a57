/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.session5;

public abstract class AbstractBoxContainer {
}
