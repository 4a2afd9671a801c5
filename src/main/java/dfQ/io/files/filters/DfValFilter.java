package dfQ.io.files.filters;

/**
 * <code>StringsContainerFilter</code> that accepts validation trajectory 
 * files for a given simulation definition.
 */
class DfValFilter extends StringsContainerFilter {

    /**
     * Constructor with the definition idendtifier.
     * @param specificName simulation definition idendtifier. Must not 
     * be null.
     */
    public DfValFilter(String specificName) {
        // All three substrings must appear anywhere in the name; ".val" is not required to be the
        // suffix.
        super(new String[] {"protein", ".val", specificName});
    }

}
