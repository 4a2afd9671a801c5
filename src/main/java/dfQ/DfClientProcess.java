/*
 * Starts, stops and purges the upload list of one external client that lives in a directory. start
 * launches the batch file and keeps the Process. stop first deletes a lock file and polls for
 * exit, then falls back to Process.destroy, and clears the handle in every case. Access to the
 * Process runs under the instance monitor, and a shutdown hook that each instance registers calls
 * stop when the JVM exits.
 */
package dfQ;

import java.io.File;
import java.io.IOException;

public class DfClientProcess {

    private static final String RUN_DF = "foldit.bat";
    /**
     * Deleting this file in the client directory is how stop asks the client to exit before
     * forcing it.
     */
    private static final String KILL_DF = "foldtrajlite.lock";
    private static final String PURGE_UPLOADED_COMMAND = "foldtrajlite.exe";
    private static final String PURGE_UPLOADED_PARAM1 = "-purgeuploadlist";

    private static final long STANDARD_WAIT_TIME = 2000;
    private static final long DEFAULT_MAX_TIME_TO_WAIT_BEFORE_KILL = 10000;
    private static final int NUM_TIMES_TO_KILL = 3;

    private final String _runDfCommand;
    private final File _dfDirectory;
    private final String _deleteToKillDf;
    private final String _purgeUploadedCommand;
    private final long _timeToWaitBeforeKill;

    /**
     * Null whenever no client is known to be running; isRunning depends only on this.
     */
    private Process _dfClient;

    public DfClientProcess(String dfDirectoryPath) {
	_dfDirectory = new File(dfDirectoryPath).getAbsoluteFile();
	
	// Joins directory and file name with exactly one separator, so "/opt/df" gives
	// "/opt/df/foldit.bat" and a path already ending in the separator gets no second one.
	if (_dfDirectory.getAbsolutePath().endsWith(File.separator)){
		_runDfCommand = new StringBuffer().append(_dfDirectory.getAbsolutePath()).append(RUN_DF).toString();
		_deleteToKillDf = new StringBuffer().append(_dfDirectory.getAbsolutePath()).append(KILL_DF).toString();
		_purgeUploadedCommand = new StringBuffer().append(_dfDirectory.getAbsolutePath()).append(PURGE_UPLOADED_COMMAND).toString();
	}else{
		_runDfCommand = new StringBuffer().append(_dfDirectory.getAbsolutePath()).append(File.separator).append(RUN_DF).toString();
		_deleteToKillDf = new StringBuffer().append(_dfDirectory.getAbsolutePath()).append(File.separator).append(KILL_DF).toString();
		_purgeUploadedCommand = new StringBuffer().append(_dfDirectory.getAbsolutePath()).append(File.separator).append(PURGE_UPLOADED_COMMAND).toString();
	}
	
	_timeToWaitBeforeKill = DEFAULT_MAX_TIME_TO_WAIT_BEFORE_KILL;
	Runtime.getRuntime().addShutdownHook(new ShutdownDFOnExit());
    }

    public synchronized boolean isRunning() {
	return _dfClient != null;
    }

    public synchronized void start()
	    throws java.io.IOException {
	if (isRunning())
	    return;
	// The working directory is the client directory, so the batch file resolves relative paths
	// there. The path is one argument, spaces and all, and the output is discarded so that a
	// full pipe cannot block the client.
	_dfClient = new ProcessBuilder(new String[] { _runDfCommand }).directory(_dfDirectory)
		.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    public synchronized void stop() {
	try {
	    // Each pass makes up to three delete-and-wait attempts of 10 s each, then destroys the
	    // process and waits once more, repeating until exit is seen; if nothing was running the
	    // loop is skipped.
	    while (!dfClientHasExitted()) {
		File file = new File(_deleteToKillDf);
		for (int i = 0; i < NUM_TIMES_TO_KILL; i++) {
		    if (killDfClient(file))
			return;
		}
		_dfClient.destroy();
		waitForDFClientToExit(_timeToWaitBeforeKill);
	    }
	} finally {
	    _dfClient = null;
	}
    }

    private boolean killDfClient(File file) {
	if (file.exists()) {
	    try {
		// The return value is ignored; a failed delete just lets the wait below time out.
		file.delete();
	    } catch (SecurityException e) {
		/* nothing more we can do */
	    }
	}
	if (waitForDFClientToExit(_timeToWaitBeforeKill)) {
	    return true;
	}
	return false;
    }

    private boolean dfClientHasExitted() {
	if (!isRunning())
	    return true;
	try {
	    // exitValue throws IllegalThreadStateException while the process is alive, so reaching the
	    // next line means it exited and the handle is dropped.
	    _dfClient.exitValue();
	    _dfClient = null;
	    return true;
	} catch (IllegalThreadStateException e) {
	    return false;
	}
    }

    protected synchronized boolean waitForDFClientToExit(long timeToWaitBeforeKill) {
	long waitUntilTime = System.currentTimeMillis() + timeToWaitBeforeKill;
	long timeToWait = timeToWaitBeforeKill;
	while (!dfClientHasExitted() && timeToWait > 0) {
	    try {
		// wait releases the monitor during each slice of at most 2000 ms, so 10000 ms is up to
		// five slices, and the remaining time is recomputed from the deadline so interruptions do
		// not lengthen the total.
		wait(Math.min(STANDARD_WAIT_TIME, timeToWait));
	    } catch (InterruptedException e) {
		/* nothing */
	    }
	    timeToWait = waitUntilTime - System.currentTimeMillis();
	}
	return dfClientHasExitted();
    }

    protected synchronized void purgeUploadList(int percentToRemove)
	    throws java.io.IOException {
	if (isRunning())
	    throw new java.io.IOException(
		    "DF Client must be stopped before purging upload list");
	// For 25 the tool runs as "<dir>/foldtrajlite.exe -purgeuploadlist 25" in the client
	// directory, and the loop below blocks until it ends, retrying after interrupts.
	String [] command = { _purgeUploadedCommand , PURGE_UPLOADED_PARAM1 , Integer.toString(percentToRemove) };
	// The output is discarded, so that a full pipe cannot block the tool.
	Process process = new ProcessBuilder(command).directory(_dfDirectory)
		.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	while (true) {
	    try {
		process.waitFor();
		break;
	    } catch (InterruptedException e) {
		/* nothing */
	    } catch (IllegalThreadStateException e) {
		/* nothing */
	    }
	}
    }

    class ShutdownDFOnExit extends Thread {

	public void run() {
	    DfClientProcess.this.stop();
	}

    }

}
