package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Container for file name filter checking the inclusion of 
 * a <code>String</code> pattern in the name of a file.
 */
class StringsContainerFilter implements FileFilter {

    /**
     * Every entry must occur in the name; an empty array accepts every file, and an empty string
     * always matches.
     */
    private final String _contained[];

    /**
     * Constructor with the pattern to be found in the names
     * of the files accepeted by <code>StringsContainerFilter</code>
     * @param contained pattern to be present in the name of the
     * files to be accepted.
     */
    protected StringsContainerFilter(String contained[]) {
        super();
        _contained = contained;
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        final String name = file.getName();
        for (int i = 0; i < _contained.length; ++ i) {
            // Substring search anywhere in the name, case-sensitive, with no check of position or
            // order.
            if (name.indexOf(_contained[i]) == -1) {
                return false;
            }
        }
        return true;
    }
}
