package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Container of shared resources to use DFQ results set files.
 */
public class DfQFileFilter implements FileFilter, DfQFileSuffices {
    // Shared filter instance for DFQ results set files.
    public static final DfQFileFilter DFQ_FILE_FILTER = new DfQFileFilter();

    
    /**
     * Always RESULT_SET_SUFFIX, which is the same ".dfq" that generateFileName appends.
     */
    private final String _suffix;
    
    /**
     * Used to allocate timestamped result set file IDs; starts at the
     * current time in milliseconds and is incremented on each allocation.
     */
    private static long nameBase;

    static {
        // Seeding with the clock keeps names from earlier runs from being reused, unless the clock
        // went back.
        DfQFileFilter.nameBase = (System.currentTimeMillis());
    }

    /**
     * Allocates and returns a new unique <code>DFQ results set</code> file
     * name.
     * @return a non taken file name for <code>DFQ results set</code> files.
     */
    public synchronized static String generateFileName() {
        // For example, a base of 1000000000000 gives "1000000000000.dfq", and the next call gives
        // "1000000000001.dfq".
        final String fileName = (new StringBuffer())
                .append(DfQFileFilter.nameBase).append(RESULT_SET_SUFFIX).toString();
        // Incremented while synchronized, so no two calls in this VM return the same name until
        // the base is reset.
        ++ DfQFileFilter.nameBase;
        return fileName;
    }

    /**
     * Resets the name base to the current system time. Collisions may
     * occur if the system clock has been adjusted to the past.
     */
    public static synchronized void resynchNameBase() {
        // This can move the base backwards and reissue names that were already generated.
        DfQFileFilter.nameBase = (System.currentTimeMillis());
    }

    /**
     * Protected constructor to preclude spurious instances of DfQFileFilter.
     * 
     */
    protected DfQFileFilter() {
        super();
        _suffix = RESULT_SET_SUFFIX;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // Tests the whole path, so a name ending in ".dfq" is enough to pass.
        return file.getPath().endsWith(_suffix);
    }
}
