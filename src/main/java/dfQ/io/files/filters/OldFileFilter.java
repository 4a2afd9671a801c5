package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter accepting files last modified more than 60 days ago.
 */
public class OldFileFilter implements FileFilter {
    /** 60 days in milliseconds. */
    private static final long MAX_AGE = 60L * 24 * 60 * 60 * 1000;

    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        return System.currentTimeMillis() - file.lastModified() > MAX_AGE;
    }
}
