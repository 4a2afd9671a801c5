package dfQ.io.files.filters;

/**
 * Container for the handle files name.  Handle files by now only hold the
 * simulation definition ID, and has the <code>handle.txt</code> name.
 */
public interface HandleName {
    /** The name of the handle files (<code>handle.txt</code>) */
    public final static String HANDLE = "handle.txt";
}
