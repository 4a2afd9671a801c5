package dfQ.io.files.filters;

/**
 * <code>StringsContainerFilter</code> that accepts log files by
 * simulation definition, given the definition ID.
 */
class DfLogFilter extends StringsContainerFilter {

    /**
     * Constructor with the definition idendtifier.
     * @param specificName simulation definition idendtifier. Must not 
     * be null.
     */
    public DfLogFilter(String specificName) {
        // All three substrings must appear, in any order, so "protein" and ".log" need not be at
        // the start or the end.
        super(new String[] {"protein", ".log", specificName});
    }

}
