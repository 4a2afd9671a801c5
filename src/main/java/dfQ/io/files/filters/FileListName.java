package dfQ.io.files.filters;

/**
 * Container of definition properties file name.
 */
public interface FileListName {
    /** <code>filelist.txt</code> simulation definition properties file name */
    public final static String _FILE_LIST = "filelist.txt";
}
