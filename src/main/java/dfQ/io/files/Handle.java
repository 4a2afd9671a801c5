package dfQ.io.files;

import dfQ.io.files.filters.HandleName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Provides information about the diffusion distributed computing account held by a user.
 * 
 */
public abstract class Handle implements HandleName {

    /**
     * Gets the handle for the user associated with this diffusion folder, as given in handle.txt.
     * 
     * @return the user name or <code>null</code> if handle.txt doesn't exist or contains no
     *         non-blank line.
     * @throws IOException on error.
     */
    public static String get(File dfDirectory) throws IOException {

        // Get handle.txt
        File handleFile = new File(dfDirectory.getPath() + File.separator + HANDLE);
        if (!handleFile.exists()) {
            return null;
        }

        String handle = null; // This method returns null if it can't find the handle

        BufferedReader in = new BufferedReader(new FileReader(handleFile));
        try {
            String line;

            // Skip blank lines to find the handle in the file
            while ((line = in.readLine()) != null && line.length() == 0) {
                // do nothing
            }

            // The first non-blank line is the handle
            handle = line;

        } finally {
            in.close();
        }

        // Return the handle as a string
        return handle;
    }

}
