package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Container of <code>FileFilter</code> implementations.
 * This filter accepts files used by DFQ.
 */
public class DfFileSelectFilter implements FileFilter {
    /**
     * Shared by every instance, since these filters do not depend on the specific name.
     */
    private static final FileFilter _fileListFilter;
    private static final FileFilter _handleFilter;
    private final FileFilter _handleFilesFilter;
    private final FileFilter _logFilter;
    private final FileFilter _valFilter;
    private final FileFilter _proteinTrajectoryFilter;

    static {
        _fileListFilter = DfFileListFilter.getInstance();
        _handleFilter = DfHandleFilter.getInstance();
    }

    /**
     * Constructor for the specialized <code>FileFilter</code> implemntation.
     * @param specificName for the files to accept. If null, no files are
     * accepted by name alone, and the log, validation and trajectory
     * filters accept files of any simulation definition.
     * @see dfQ.io.files.filters.HandleName
     */
    public DfFileSelectFilter(String specificName) {
        super();
        // A null name becomes "" for the substring filters, and since every name contains "", they
        // then match any definition ID.
        if (specificName == null) {
            specificName = "";
            // With no name, handle-specific matching must reject everything; "" would otherwise
            // accept every file here.
            _handleFilesFilter = new LogicalNotFileFilter(AcceptAllFilter
                    .getInstance());
        } else {
            _handleFilesFilter = new DfHandleSpecificFilter(specificName);
        }
        _logFilter = new DfLogFilter(specificName);
        _valFilter = new DfValFilter(specificName);
        _proteinTrajectoryFilter = new DfProteinTrajectoryFilter(specificName);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // Short-circuit OR: the later filters are never consulted once an earlier one accepts.
        return _fileListFilter.accept(file) || _handleFilter.accept(file)
                || _handleFilesFilter.accept(file) || _logFilter.accept(file)
                || _valFilter.accept(file)
                || _proteinTrajectoryFilter.accept(file);
    }
}
