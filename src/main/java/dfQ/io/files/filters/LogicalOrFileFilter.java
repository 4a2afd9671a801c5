package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Container for a series of file filters wich rejects files only if no
 * filters accepts them. Should contain at least two filters; with no
 * filters every file is rejected.
 */
public class LogicalOrFileFilter implements FileFilter {
    final FileFilter[] filters;

    /**
     * Constructor with two filters.
     * @param filter0 first filter to perform logical-OR operation with.
     * @param filter1 second filter to perform logical-OR operation with.
     */
    public LogicalOrFileFilter(FileFilter filter0, FileFilter filter1) {
        // Filters are applied in this order, and an acceptance stops the check.
        this(new FileFilter[] {filter0, filter1});
    }
    
    /**
     * Constructor for a series of <code>FileFilters</code> to be combined to
     * perform logical-OR operations.
     * @param filters array with the series of filters to be combined
     * with logical-OR operations.
     */
    public LogicalOrFileFilter(FileFilter[] filters) {
        // The array is stored as given; a null array throws when accept is called.
        this.filters = filters;
    }
    
    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        for (int i = 0; i < filters.length; ++ i) {
            // Stops at the first acceptance, so later filters are not called.
            if (filters[i].accept(file)) {
                return true;
            }
        }
        // This is also the result for an empty array.
        return false;
    }
}
