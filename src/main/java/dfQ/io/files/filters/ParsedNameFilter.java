package dfQ.io.files.filters;

import java.io.File;
import java.io.FileFilter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Frequently file names correspond to a standard pattern with 
 * different numbers for several parameters. This filter selects
 * files by tokens in their
 * names an performing comparisons with certain character pattern
 * at certain position in the name. Positions have to be expressed as
 * plain positive integers, and comparisons performed are case 
 * sensitive.
 */
public class ParsedNameFilter implements FileFilter {
    /**
     * Each character is a delimiter, as with StringTokenizer; runs of delimiters produce no empty
     * tokens.
     */
    final String separators;
    /**
     * Positions are 1-based and must be parallel to matches; a matches array shorter than
     * positions throws ArrayIndexOutOfBoundsException, which accept does not catch.
     */
    final int[] positions;
    final String[] matches;
    
    /**
     * Constructor for the string containing the separator 
     * characters for the tokens in the file names, the position
     * of the token to perform string comparison with, and the 
     * string pattern to match with.
     * @param separators Object containing the characters to be 
     * interpreted as token separators.
     * @param positions Object containing the list of index for the
     * tokens to be tested.
     * @param matches Object containing the string patterns to be
     * compared with the tokens of the file names.
     * @see java.util.StringTokenizer
     */
    public ParsedNameFilter(String separators, int[] positions, 
            String[] matches) {
        this.separators = separators;
        this.positions = positions;
        this.matches = matches;
    }
    
    /**
     * Performs the comparison between a token ant a string pattern.
     * Both elemets are given at construction time, and match is case
     * sensitive.
     * @param name Object containing the whole file name to perform
     * string comparisons on.
     * @param i Object specifying the comparison to make, indicated by
     * the indexes of the <code>positions</code> and <code>matches</code>
     * arrays.
     * @return true if the token at the specified position of the
     * file name matches the pattern in the corresponding position
     * of the <code>mathces</code> array, false otherwise.
     * @see java.util.StringTokenizer
     */
    private boolean match(String name, int i) throws NoSuchElementException {
        // A fresh tokenizer for each comparison, so every position counts from the start of the
        // name.
        final StringTokenizer tokenizer = new StringTokenizer(name, separators);
        // Skips positions[i]-1 tokens. With separators "_." and position 2, "a_b.c" yields "b". A
        // position of 0 or less reads the first token.
        for (int j = 1; j < positions[i]; ++ j) {
            tokenizer.nextToken();
        }
        // Exact, case-sensitive equality with the whole token, not a prefix.
        return tokenizer.nextToken().equals(matches[i]);
    }
    
    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        final String name = file.getName();
        try {
            // An empty positions array accepts every file.
            for (int i = 0; i < positions.length; ++ i) {
                if (!match(name, i)) {
                    return false;
                }
            }
            return true;
        } catch (NoSuchElementException e) {
            return false;
        }   
    }
}
