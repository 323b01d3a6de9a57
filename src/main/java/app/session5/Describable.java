/*
 * Abstract base whose subclasses each supply their own describe() text.
 */
package app.session5;

public abstract class Describable {
    public abstract String describe();
}
