/*
 * Immutable holder of a folder file plus valid and encrypted flags; the constructor takes valid
 * first.
 */
package app.session5;

import java.io.File;

public final class FolderState {
	public final File file;
	public final boolean encrypted;
	public final boolean valid;

	public FolderState(boolean valid, File file, boolean encrypted) {
		this.valid = valid;
		this.file = file;
		this.encrypted = encrypted;
	}
}
