/*
 * Periodically scans the local storage directory for dfQ files, skipping the one being downloaded,
 * and checks each by content hash. Hashes of files already found valid are kept in a bounded cache
 * so unchanged files are not revalidated. Invalid files from each run go to a DeleteFilesList,
 * whose own timer retries deletions every 10 s until the list empties or a newer run has started.
 */
package dfQ;

import dfQ.data.MD5Factory;
import dfQ.data.ResultSet;
import dfQ.io.files.FileUtilities;
import dfQ.io.files.filters.DfQFileFilter;
import dfQ.util.DfQLogger;
import dfQ.util.GlobalTimers;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DfQAppClearInvalidDfQFiles extends TimerTask {

    /**
     * 6000 * 60 * 60 ms is 21,600,000 ms, a scan every six hours.
     */
    private static final long _CLEAR_INVALID_PERIOD = 6000 * 60 * 60;

    static final int MAX_VALID_FILES_SIZE = 10000;
    static final int DELETION_PERIOD = 10000;

    final Set validFiles;
    /**
     * Holds the hashes of validFiles in insertion order, used to evict the oldest once the set
     * reaches 10000.
     */
    final LinkedList validFilesList;
    final File _directory;
    final DfQLogger _log;
    final DfQLogger _errorLog;
    final DfQApplication _app;
    /**
     * Counts runs; a deletion task whose number differs from this stops after its current pass.
     */
    int iteration = 0;

    public DfQAppClearInvalidDfQFiles(File directory, DfQLogger log,
	    DfQLogger errorLog, DfQApplication app) {
	this.validFiles = new HashSet();
	this.validFilesList = new LinkedList();
	_directory = directory;
	_log = log;
	_errorLog = errorLog;
	_app = app;
	GlobalTimers.getNewTimer(true).schedule(this, 0, _CLEAR_INVALID_PERIOD);
    }

    public void run() {
	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	LinkedList invalidFiles = new LinkedList();
	try {
	    File[] files = FileUtilities.listFilesInDirectory(_directory,
		    DfQFileFilter.DFQ_FILE_FILTER);
	    
	    for (int i = 0; i < files.length; i++) {
		try {
		    // A file still being written by downloadDfQFile is not judged on this run.
		    if (!files[i].equals(_app.getDownloadingFile())) {
			byte md5BinaryHash[] = FileUtilities.hashFile(files[i]);
			String md5Hash = MD5Factory.asHex(md5BinaryHash);
			if (validFiles.contains(md5Hash)) {
			    continue;
			} else if (!ResultSet.isValid(files[i])) {
			    invalidFiles.addLast(files[i]);
			} else {
			    while (validFiles.size() >= MAX_VALID_FILES_SIZE) {
				validFiles.remove(validFilesList.removeFirst());
			    }
			    validFiles.add(md5Hash);
			    validFilesList.addLast(md5Hash);
			}
		    }
		} catch (IOException e) {
		    _errorLog.log("Error occurred when checking validity of file: "
			    + files[i].getPath()
			    + "\n\tReason: "
			    + e.getMessage());
		}
	    }

	} catch (IOException e) {
	    _errorLog.log("Unexpected exception caught. Details: "
		    + e.getMessage());
	}
	// Runs even after a listing failure; an empty list still bumps the run counter, which stops
	// older deletion timers.
	new DeleteFilesList(invalidFiles);
    }

    class DeleteFilesList {

	final LinkedList filesToBeDeleted;

	final Timer deletionTimer;

	final int localIteration;

	public DeleteFilesList(LinkedList filesToBeDeleted) {
	    this.filesToBeDeleted = filesToBeDeleted;
	    this.deletionTimer = GlobalTimers.getNewTimer(true);
	    iteration++;
	    this.localIteration = iteration;
	    deletionTimer.schedule(new DeleteFilesTask(), 0, DELETION_PERIOD);
	}

	class DeleteFilesTask extends TimerTask {

	    public void run() {
		for (Iterator it = filesToBeDeleted.iterator(); it.hasNext();) {
		    File file = (File) it.next();
		    try {
			FileUtilities.deleteFileFromDisk(_directory, file);
			// Only files deleted without an IOException leave the list; failures are retried on
			// the next pass.
			it.remove();
			_log.log("Deleted invalid file " + file.getPath());
		    } catch (IOException e) {
		    }
		}
		if (filesToBeDeleted.isEmpty()
			|| localIteration != iteration) {
		    deletionTimer.cancel();
		}
	    }

	}

    }

}
