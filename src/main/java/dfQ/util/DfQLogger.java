package dfQ.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Generic log class, with log file renewing on size exceedment and at period basis,
 * and automatic stream closing in case of exit.
 */
public class DfQLogger {
    /**
     * dfQ default error log filename
     */
    public final static String ERRORLOG = "dfQError.log";
    
    /**
     * dfQ default log filename
     */
    public final static String LOG = "dfQ.log";
    
    /**
     * Appended to the full path, so "dfQ.log" is backed up as "dfQ.log.bak". Only one backup is
     * kept.
     */
    private final static String BAK = ".bak";
    /**
     * 102400 bytes. This is checked only when the log is opened, so a file can grow past it until
     * the next reopen.
     */
    private final static int MAX_SIZE = 100 * 1024;
    /**
     * 600000 ms, that is 10 minutes, between reopenings, which trigger the size check and a new
     * header.
     */
    private final static int REINIT_PERIOD = 60 * 10 * 1000;
    
    private String path;
    private boolean redirectToStandardError;
    private PrintStream errStream;
    private File logFile;
    private PrintStream out;
    private boolean outClosed;
    private boolean wroteHeader;
    private long lastInitialized;

    /**
     * @param path target filename for the log file
     * @param redirectToStandardError if file not creatable, redirect log output to standard error transparently,
     * otherwise logging is disabled
     */
    public DfQLogger(String path, boolean redirectToStandardError) {
        initialize(path, redirectToStandardError, System.err);
    }
    
    /**
     * @param path target filename for the log file
     * @param redirectToStandardErrorAsWell if file not creatable, redirect log output to standard error,
     * otherwise logging is disabled
     * @param errorLog logger whose output receives the messages about failing to create the log file
     */
    public DfQLogger(String path, boolean redirectToStandardErrorAsWell, DfQLogger errorLog) {
        // Uses the other logger's stream directly; it is not affected if that logger is closed
        // afterwards.
        initialize(path, redirectToStandardErrorAsWell, errorLog.out);
    }

    // Initializes logging facilities
    private void initialize(String path, boolean redirectToStandardError, PrintStream errStream) {
        this.path = path;
        this.redirectToStandardError = redirectToStandardError;
        this.errStream = errStream;
        // Every instance registers its own hook, and the hook keeps the logger reachable until
        // exit.
        Runtime.getRuntime().addShutdownHook(new CloseOnExit());
        initializeLog();
    }


    // Initializes the PrintStream to correctly open and reinitialize de file
    private synchronized void initializeLog() {
        // Move the log file aside if it has grown too large
        loadAndBackupLogFile(path);
        outClosed = false;
        try {
            // The argument true of de PrintStream means flush after each println.
            out = new PrintStream(new BufferedOutputStream(new FileOutputStream(path, true)), true);
        } catch (IOException e) {
            errStream.println("Log couldn't be created to " + path);
            if (redirectToStandardError) {
                errStream.println("Redirecting log to standard error");
                // The logger now writes to System.err, which close() flushes but leaves open.
                out = System.err;
            } else {
                errStream.println("Logging will not take place");
                // When closed, log() is a no-op. Only a later reopen can clear this.
                outClosed = true;
            }
        }
        // This is also set on failure; setLastModified then works on a file that may not exist.
        logFile = new File(path);
        // Each reopen starts a new session header before its next message.
        wroteHeader = false;
        lastInitialized = System.currentTimeMillis();
    }

    // If the log file has reached MAX_SIZE, renames it to path + BAK (replacing any previous
    // backup), or deletes it if the rename fails, so that a new log file is started
    private void loadAndBackupLogFile(String path) {
        File oldFile = new File(path);
        // length() is 0 for a missing file, so a first run does no backup.
        if (oldFile.length() >= MAX_SIZE){
            File backup = new File(path + BAK);
            if (backup.exists()) {
                // The old backup is removed first, since renameTo onto an existing file can fail
                // on some platforms.
                backup.delete();
            }
            if (!oldFile.renameTo(backup)) {
                // If the rename fails the log is discarded, so that the size limit holds.
                oldFile.delete();
            }
        }
    }


    // Writes session header
    private void writeHeader() {
    	if (outClosed) return;
        Calendar c = Calendar.getInstance();
        out.println();
        // The date is printed as MM/DD/YYYY, since MONTH is 0-based and gets +1 here, and the time
        // as HH:MM:SS in 24-hour form.
        out.println("========== [ " + getDateAsString(c) + "  " + getTimeAsString(c) + " ] ==========");        
        // No reopen here: the header stays in the file of the message that follows it, and log()
        // checks for a reopen after that message.
        updateLastModified(false);
    }

    private static String getTimeAsString(Calendar c) {
        StringBuffer time = new StringBuffer();
        time.append(intToDoubleDigitString(c.get(Calendar.HOUR_OF_DAY)));
        time.append(":");
        time.append(intToDoubleDigitString(c.get(Calendar.MINUTE)));
        time.append(":");
        time.append(intToDoubleDigitString(c.get(Calendar.SECOND)));
        return time.toString();
    }


    private static String getDateAsString(Calendar c) {
        StringBuffer currentDate = new StringBuffer();
        currentDate.append(intToDoubleDigitString(c.get(Calendar.MONTH) + 1));
        currentDate.append("/");
        currentDate.append(intToDoubleDigitString(c.get(Calendar.DAY_OF_MONTH)));
        currentDate.append("/");
        currentDate.append(intToDoubleDigitString(c.get(Calendar.YEAR)));
        return currentDate.toString();
    }
    private static String intToDoubleDigitString(int i) {
        // Pads only single digits, so 7 becomes "07", while a year of 2000 stays "2000".
        return i >= 10 ? String.valueOf(i) : ("0" + i);
    }

    private synchronized void updateLastModified(boolean checkReinit) {
        long currentTime = System.currentTimeMillis(); 
        logFile.setLastModified(currentTime);
        // The reopen is checked only after a write; an idle logger keeps its stream open past the
        // period.
        if (checkReinit && (currentTime - lastInitialized) >= REINIT_PERIOD) {
            close();
            initializeLog();
        }
    }


    /**
     * Adds a new log message to the output stream, one line per newline-separated
     * part. A session header with the current date and time is written before the
     * first message.
     * @param msg the log message
     */
    public synchronized void log(String msg) {
        if (outClosed) return;
        if (!wroteHeader) {
            writeHeader();
            wroteHeader = true;
        }
        StringTokenizer lines = new StringTokenizer(msg, "\n");
        while (lines.hasMoreTokens()) {
            out.println(lines.nextToken());
        }
        updateLastModified(true);
    }

    /**
     * Closes the log. No more events are logged after this method has been called.
     */
    public synchronized void close() {
        if (outClosed) return;
        out.flush();
        if (out != System.err) out.close();
        outClosed = true;
        // false prevents close from reopening the log through the reinit check.
        updateLastModified(false);
    }

    /* 
     * Shutdown hook closing the stream at exit with System.exit(int)
     * or when execution reaches its end.
     */
    class CloseOnExit extends Thread {

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // Runs while the JVM shuts down; writes after this point are ignored.
            close(); 
        }
    }

    /* 
     * Stream closing at destruction
     */
    public void finalize() {
        // Closing is idempotent, so running both this and the shutdown hook does no harm.
        close();
    }

}
