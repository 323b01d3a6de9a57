/*
 * File filter that accepts only directories; every kind value, including 0, runs the same
 * directory check.
 */
package app.session5;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
	public final int kind;

	public DirectoryFilter(int i) {
		this.kind = i;
	}

	@Override
	public final boolean accept(File file) {
		switch (this.kind) {
			case 0:
				return file.isDirectory();
			default:
				return file.isDirectory();
		}
	}
}
