/*
 * Box base that adds a mutable flags field, which subclasses write into their body.
 */
package app.session5;

public abstract class FullBox extends Box {
	public int flags;

	public FullBox(mp4.BoxType boxType) {
		super(boxType);
	}
}
