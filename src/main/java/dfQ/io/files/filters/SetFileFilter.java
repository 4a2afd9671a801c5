package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

/**
 * FileFilter implementation to discriminate
 * against a <code>Set</code> of file names.
 */
public class SetFileFilter implements FileFilter {
    /**
     * Raw Set, so entries must be Strings equal to the bare file name; entries holding paths never
     * match.
     */
    Set fileSet;

    /**
     * Constructor with a <code>Set</code> of file names to 
     * discriminate against.
     * @param fileSet <code>Set</code> of file names to 
     * discriminate against.
     */
    public SetFileFilter(Set fileSet) {
        this.fileSet = fileSet;
    }
    
    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // Uses the set's own contains, so a set changed later changes what is accepted.
        return fileSet.contains(file.getName());
    }

}
