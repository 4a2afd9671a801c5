package dfQ.io.files.filters;

/**
 * <code>StringsContainerFilter</code> that accepts trajectory results
 * produced by DFQ engine for a given simulation definition, selected
 * by having its ID contained in the filtered name.
 */
public class DfProteinTrajectoryFilter extends StringsContainerFilter {

	/**
	 * Constructor with the simulation definition ID.
	 * @param specificName the simulation definition ID with which the
	 * file name to be accepted must contain. Must not be null.
	 */
	public DfProteinTrajectoryFilter(String specificName) {
		// All three substrings must appear anywhere in the name; ".trj" is not required to be the
		// suffix.
		super(new String[] {"_protein_", ".trj", specificName});
	}

}
