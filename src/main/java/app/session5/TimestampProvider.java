/*
 * Supplies a current time in milliseconds through an interface, so any clock implementation can be
 * plugged in.
 */
package app.session5;

public interface TimestampProvider {
    long currentTimeMillis();
}
