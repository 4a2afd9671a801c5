/*
 * Command-line tool that extracts the one dfQ file named as its argument into a "Recovery"
 * directory under the working directory, and prints a message when verification fails.
 */
package dfQ;

import dfQ.data.ResultSet;

import java.io.File;

public abstract class Recoverer {

    static final String recoveryDirectory = "Recovery" + File.separator;

    public static void main(String[] args)
	    throws Exception {
	if (args.length != 1) {
	    System.out.println("Usage: java dfQ/Recoverer < file>");
	    System.exit(0);
	}
	if (!ResultSet.extract(new File(args[0]), new File(recoveryDirectory))
		.isValid()) {
	    System.err.println("Verification failed.");
	}
    }

}
