package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Class to logically negate a <code>FileFilter</code>.
 */
public class LogicalNotFileFilter implements FileFilter {
    private final FileFilter original;
    
    /**
     * Constructor with a filter to be negated.
     * @param filter to be negated. Must not be null.
     */
    public LogicalNotFileFilter(FileFilter filter) {
        original = filter;
    }
    
    /**
     * Accepts a file name if the original <code>FileFilter</code> wraped by
     * this class rejects it.
     */
    public boolean accept(File file) {
        // A null filter throws a NullPointerException here, not at construction.
        return !original.accept(file);
    }

}
