package dfQ.io.files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A class to write log messages to an error log located in the diffusion folder.
 */
public class DfErrorLog {

    /** The name of the error log, "error.log". */
    private static final String ERROR_LOG = "error.log";

    private  final File errorLog;

    /**
     * Constructs an error log object for the diffusion folder at dfFolder.
     *
     * @param dfFolder the diffusion folder where the error log is located.
     */
    public DfErrorLog(File dfFolder) {
        // The log is always the file "error.log" directly inside dfFolder; the folder itself is
        // not created or checked here.
        errorLog = new File(dfFolder.getPath() + File.separator + ERROR_LOG);
    }

    /**
     * Writes a message to the error log with a blank line before and after the message.
     *
     * @param message the message to write to the error log.
     * @throws IOException on error.
     */
    public void log(String message) throws IOException {
        // Opening in append mode keeps earlier messages, and each call opens and closes the file
        // so no handle is held between messages.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(errorLog, true)));
        try {
            out.println();
            out.println(message);
            out.println();
        } finally {
            // Closing also flushes the buffered writer; without it the message could stay in the
            // buffer and never reach the file.
            out.close();
        }
    }

    /**
     * Returns the path of the log file, built from the folder path given to the constructor.
     */
    public String getPath() {
        return errorLog.getPath();
    }
}
