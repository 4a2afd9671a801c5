package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter implementation to select DFQ simulation definition
 * <code>handle.txt</code> files.
 */
public class DfHandleFilter implements FileFilter, HandleName {
	/**
	 * Set once in the static initializer; the private constructor allows no other instances.
	 */
	private static DfHandleFilter instance;
	
	static {
		instance = new DfHandleFilter();
	}

	/**
     * Obtains the single instance to be used for filtering
     * <code>handle.txt</code> files.
     * @return the single instance to be used for filtering
     * <code>handle.txt</code> files.
     */
	public static DfHandleFilter getInstance() {
		return instance;
	}
	
	/**
	 * Private constructor to preclude spurious instances.
	 *
	 */
	private DfHandleFilter() {
		super();
	}

	/* (non-Javadoc)
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	public boolean accept(File file) {
		// Exact, case-sensitive name comparison, independent of the directory.
		return HANDLE.equals(file.getName());
	}

}
