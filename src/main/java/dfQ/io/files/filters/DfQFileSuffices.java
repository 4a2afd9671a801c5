package dfQ.io.files.filters;

/**
 * Container of common DfQ file suffices.
 */
public interface DfQFileSuffices {
    
    /** File name suffix for result sets produced by dfQ. */
    public final static String RESULT_SET_SUFFIX = ".dfq";
}
