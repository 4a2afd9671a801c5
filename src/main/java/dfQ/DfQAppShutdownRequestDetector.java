package dfQ;

import dfQ.util.DfQLogger;
import dfQ.util.GlobalTimers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TimerTask;

/**
 * Coordinates single-instance running through two files: removing the kill file exits at once,
 * removing the lock file exits after a full application shutdown.
 */
class DfQAppShutdownRequestDetector
	extends TimerTask {

    private static final String _LOCK_NAME = "dfQ.lock";
    static final String _KILL_NAME = "dfQ.kill";
    private static final long _MAX_EXIT_DELAY =
	    2000; /* If operation is shutdown,
	     * close enough to this delay. */

    final File _lockFile;
    final File _killFile;
    final DfQLogger _log;
    final DfQLogger _errorLog;
    final DfQApplication _app;

    public DfQAppShutdownRequestDetector(
	    File directory,
	    DfQLogger log,
	    DfQLogger errorLog,
	    DfQApplication app) {
	_killFile = new File(directory, _KILL_NAME);
	_lockFile = new File(directory, _LOCK_NAME);
	_log = log;
	_errorLog = errorLog;
	_app = app;
	setup();
	start();
    }

    private void setup() {
	_log.log("Starting setup ...");
	while (_killFile.exists()) {
	    /**
	     * If this application is being restarted, then another instance
	     * has yet to be killed. Deleting its kill file makes it exit.
	     */
	    _log.log("... kill file already exists. May be another instance already running ...");
	    _log.log("... trying to kill other instance ...");
	    // Deleting an older instance's kill file makes it exit within its two-second check, so the
	    // ten-second wait leaves ample margin.
	    if (_killFile.delete()) {
		long killDeadline = System.currentTimeMillis()
			+ 10000;
		synchronized (this) {
		    while (System.currentTimeMillis() < killDeadline) {
			try {
			    this.wait(killDeadline
				    - System.currentTimeMillis());
			} catch (InterruptedException e) {
			    /* nothing */
			}
		    }
		}
		_log.log("... other instance should no longer be running. Continuing setup ...");
	    } else {
		_log.log("Couldn't delete kill file!");
		_log.log("Please shutdown/kill other instance manually");
		// If the file cannot be removed, another instance may still be running, so this one stops.
		System.exit(1);
	    }
	}

	try {
	    createFile(_killFile);
	} catch (IOException e) {
	    _errorLog.log("Unable to create kill file.\n\tReason: "
		    + e.getMessage());
	}

	if (!_lockFile.exists()) {
	    try {
		createFile(_lockFile);
	    } catch (IOException e) {
		_errorLog.log("Unable to create lock file.\n\tReason: "
			+ e.getMessage());
	    }
	}

	_log.log("... setup complete.");
    }

    private static void createFile(File file)
	    throws IOException {
	FileWriter writer = new FileWriter(file);
	// Writes one char so the file exists with content.
	writer.write(0);
	writer.close();
    }

    private void start() {
	GlobalTimers.getNewTimer(true).schedule(this, 0, _MAX_EXIT_DELAY);

	/**
	 * This task, executed at the same period as the kill file check,
	 * checks whether the lock file has been deleted, and if so, brings the
	 * DfQ to shutdown. Otherwise, it sets the last-modified stamp to now.
	 */
	class StayAlive extends TimerTask {

	    public void run() {
		if (!_lockFile.exists()) {
		    _log.log("Beginning system shutdown ...");
		    _app.exit();
		    _log.log("... system shutdown complete.");
		    // The kill file is removed only after a clean shutdown, so a restarted instance does
		    // not wait on it.
		    _killFile.delete();
		    System.exit(0);

		} else {
		    // Touching the timestamps shows that this instance is alive.
		    _lockFile.setLastModified(System.currentTimeMillis());
		}

	    }
	}

	GlobalTimers.getNewTimer(true).schedule(new StayAlive(),
		_MAX_EXIT_DELAY, _MAX_EXIT_DELAY);

    }

    public void run() {
	if (!_killFile.exists()) {
	    _log.log("KILLING SYSTEM NOW!!!");
	    System.exit(0);
	} else {
	    _killFile.setLastModified(System.currentTimeMillis());
	}
    }

}
