package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter implementation that acceps everything. Includes this filter 
 * as a singleton.
 */
public class AcceptAllFilter implements FileFilter {
    /**
     * Created once in the static initializer; the private constructor keeps this the only
     * instance.
     */
    private static final AcceptAllFilter instance;
    
    static {
        instance = new AcceptAllFilter();
    }
    
    /**
     * Obtains the sigleton 'Accept all' instance.
     * @return the sigleton 'Accept all' instance.
     */
    public static AcceptAllFilter getInstance() {
        return instance;
    }

    /**
     * Private constructor to preclude spurious AcceptAllFilter
     * creation.
     */
    private AcceptAllFilter() {
        
    }
    
    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // Every file passes, so wrapping this in LogicalNotFileFilter yields a filter that rejects
        // everything.
        return true;
    }

}
