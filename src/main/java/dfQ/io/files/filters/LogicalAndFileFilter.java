package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Container of two or more filters, accedpting only files accepted by all
 * of them. With no filters every file is accepted; with a single filter
 * the result is that of the filter itself.
 */
public class LogicalAndFileFilter implements FileFilter {
    final FileFilter[] filters;

    /**
     * Constructor with two filters.
     * @param filter0 one of the two component filters.
     * @param filter1 one of the two component filters.
     */
    public LogicalAndFileFilter(FileFilter filter0, FileFilter filter1) {
        // Filters are applied in this order, and a rejection stops the check.
        this(new FileFilter[] {filter0, filter1});
    }
    
    /**
     * Constructor for two or more filters. If the number of filters
     * is off less than two, logical-AND operation is not carried on.
     * @param filters array with the filters to be applied in order of
     * array position.
     */
    public LogicalAndFileFilter(FileFilter[] filters) {
        // The array is stored as given, so later changes to it affect the filter; a null array
        // throws when accept is called.
        this.filters = filters;
    }
    
    
    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        for (int i = 0; i < filters.length; ++ i) {
            // Stops at the first rejection, so later filters are not called.
            if (!filters[i].accept(file)) {
                return false;
            }
        }
        // This is also the result for an empty array.
        return true;
    }
}
