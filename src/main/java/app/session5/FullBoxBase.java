/*
 * FullBox subclass whose constructor leaves the final box type null.
 */
package app.session5;

public abstract class FullBoxBase extends FullBox {
	protected FullBoxBase() {
		super(null);
	}
}
