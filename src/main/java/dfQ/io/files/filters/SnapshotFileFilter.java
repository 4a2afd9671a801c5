package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter accepting snapshot files whose names start with a given prefix.
 */
public class SnapshotFileFilter implements FileFilter, SnapshotFileSuffices {
    /**
     * Prefix test only; an empty value accepts any snapshot file.
     */
    private final String snapshotName;

    /**
     * Constructor accepting snapshot files of any name.
     */
    public SnapshotFileFilter() {
        this("");
    }

    /**
     * Constructor accepting snapshot files whose names start with
     * the given prefix.
     */
    public SnapshotFileFilter(String snapshotName) {
        super();
        this.snapshotName = snapshotName;
    }

    /**
     * Case-sensitive; both the prefix and the ".snapshot" suffix are required.
     */
    public boolean accept(File file) {
        final String name = file.getName();
        return name.startsWith(snapshotName) && name.endsWith(SUFFIX);
    }
}
