/*
 * Single shared instance of a TokenResult subtype with no members.
 */
package app.session5;

public final class NoOpRecord extends TokenResult {
	public static final NoOpRecord INSTANCE = new NoOpRecord();
}
