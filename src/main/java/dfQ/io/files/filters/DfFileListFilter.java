package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter implementation for DFQ simulation definition
 * <code>filelist.txt</code> files. A singleton instance is provided.
 */
public class DfFileListFilter implements FileFilter, FileListName  {
    /**
     * Not final and the constructor is protected, so subclasses can create further instances
     * alongside this one.
     */
    private static DfFileListFilter instance = new DfFileListFilter();

    /**
     * Obtains the single instance to be used for filtering
     * <code>filelist.txt</code> files.
     * @return the single instance to be used for filtering
     * <code>filelist.txt</code> files.
     */
    public static DfFileListFilter getInstance() {
        return instance;
    }

    
    /**
     * Protected constructor to discourage spurious instances.
     *
     */
    protected DfFileListFilter() {
        super();
    }


    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // Exact, case-sensitive match on the bare name, so only a file named exactly filelist.txt
        // passes, in any directory.
        return _FILE_LIST.equals(file.getName());
    }
    
}
