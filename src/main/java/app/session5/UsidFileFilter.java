/*
 * Accepts file names that end in .usid, matched case-sensitively, so "a.USID" is rejected. The
 * directory argument is ignored.
 */
package app.session5;

import java.io.File;
import java.io.FilenameFilter;

public final class UsidFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File file, String str) {
        return str.endsWith(".usid");
    }
}
