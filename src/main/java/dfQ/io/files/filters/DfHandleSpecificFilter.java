package dfQ.io.files.filters;

/**
 * Instances of this <code>StringsContainerFilter</code> implementation
 * only accept files containing a specified string.
 */
public class DfHandleSpecificFilter extends StringsContainerFilter {

	/**
	 * Constructor with the pattern to include in the file names.
	 * @param specificName the string that has to be contained in the
	 * name of the file so it is accepted. Must not be null.
	 */
	public DfHandleSpecificFilter(String specificName) {
		// Any name containing the string anywhere passes; an empty string therefore accepts every
		// file.
		super(new String[]{specificName});
	}

}
