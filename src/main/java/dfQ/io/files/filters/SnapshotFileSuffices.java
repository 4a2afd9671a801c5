package dfQ.io.files.filters;

/**
 * The interface to identify snapshot suffices.
 */
public interface SnapshotFileSuffices {
        // Suffix to be used to idnetify snapshot files.
        public final static String SUFFIX = ".snapshot";
}
