/*
 * Base for the dfQ applications: sets up the normal and error logs, starts the shutdown-request
 * detector and the invalid-file cleaner, and provides helpers to name, write, download and age out
 * dfQ files in local storage. downloadDfQFile records the file being written in a synchronized
 * field that the cleaner reads from its timer thread, so a partial download is not judged or
 * deleted.
 */
package dfQ;

import dfQ.data.ResultSet;
import dfQ.io.files.FileUtilities;
import dfQ.io.files.filters.DfQFileFilter;
import dfQ.io.files.filters.OldFileFilter;
import dfQ.util.DfQLogger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class DfQApplication {

    final File _localStorageDirectory;
    final String _localStorageDirectoryPath;
    private File _downloadingFile;
    final DfQLogger _log;
    final DfQLogger _errorLog;

    protected DfQApplication(String lockAndLogFileDirectory,
	    String localStorageDirectoryPath) {
	_localStorageDirectoryPath = localStorageDirectoryPath;
	_localStorageDirectory = new File(_localStorageDirectoryPath);

	// Log names are appended to the directory string as they are, with no separator added.
	_errorLog = new DfQLogger(lockAndLogFileDirectory + DfQLogger.ERRORLOG,
		true);
	_log = new DfQLogger(lockAndLogFileDirectory + DfQLogger.LOG, false,
		_errorLog);

	// The logs must exist first because both tasks take them; this constructor can wait about 10 s
	// for another instance or exit the process.
	new DfQAppShutdownRequestDetector(
		new File(lockAndLogFileDirectory), _log, _errorLog, this);
	
	new DfQAppClearInvalidDfQFiles(_localStorageDirectory, _log, _errorLog, this);

    }

    protected File createNewDfQFile()
	    throws IOException {
	return createNewDfQFile(_localStorageDirectory);
    }
    
    protected static double toSeconds(long milliseconds){
	return round(milliseconds / 1000D);
    }
    
    /**
     * Truncates toward zero to two decimals: 1.239 becomes 123.9, then 123, then 1.23.
     */
    protected static double round(double number){
	return (int)(100 * number) / 100D;
    }
    
    /**
     * Bytes per millisecond, about kilobytes per second: 50000 bytes over 2000 ms gives 25.0.
     */
    protected static double getKBpS(long numBytes, long milliStart, long milliFinish){
	return round(numBytes / (double) (milliFinish - milliStart));
    }

    protected static File createNewDfQFile(File directory)
	    throws IOException {
	// Returns a name not yet on disk without creating the file; on a clash the name base is
	// resynchronised and another name tried.
	while (true) {
	    File file = new File(directory, DfQFileFilter.generateFileName());
	    if (!file.exists()) {
		return file;
	    } else {
		DfQFileFilter.resynchNameBase();
	    }
	}
    }

    protected ResultSet saveNewDfQFile(String name, File[] trajectoryFiles)
	    throws IOException {
	return saveDfQFile(name, trajectoryFiles, createNewDfQFile());
    }
    
    protected ResultSet saveDfQFile(String name, File[] trajectoryFiles, String saveName)
    	throws IOException {
        return saveDfQFile(name, trajectoryFiles, new File(_localStorageDirectory, saveName)); 
    }
    
    protected static ResultSet saveDfQFile(String name,
		    File[] trajectoryFiles, File saveFile)
	    throws IOException {
	BufferedOutputStream bos = new BufferedOutputStream(
		new FileOutputStream(saveFile));
	ResultSet ds = null;
	try {
	    ds = new ResultSet(name, trajectoryFiles, bos);
	    // The stream is closed in the finally block whether validation passes or throws.
	    if (!ds.isValid()) {
		throw new IOException("Could not validate new dfQ file.");
	    }
	} finally {
	    bos.close();
	}
	return ds;
    }

    protected void deleteOldFiles() {
	try {
	    _log.log("Deleting old files (more than 60 days old) ... ");
	    File[] files = FileUtilities
		    .listFilesInDirectory(_localStorageDirectory,
			    new OldFileFilter());
	    for (int i = 0; i < files.length; i++) {
		FileUtilities
			.deleteFileFromDisk(_localStorageDirectory, files[i]);
	    }
	    _log.log("... old files deleted.");
	} catch (IOException e) {
	    _errorLog.log("Error while trying to delete old files\n\tReason: "
		    + e.getMessage());
	}

    }

    protected File downloadDfQFile(DataOutputStream dos, DataInputStream dis)
	    throws IOException {
	File file = createNewDfQFile();

	// Published before the transfer so the cleaner skips this file; the finally block clears it on
	// success and failure alike.
	setDownloadingFile(file);
	try {
	    FileUtilities.downloadFile(dos, dis, file);
	} catch (IOException e) {
	    // A failed download leaves no partial file behind before the error is passed on.
	    FileUtilities.deleteFileFromDisk(_localStorageDirectory, file);
	    throw e;
	} finally {
	    setDownloadingFile(null);
	}
	return file;
    }

    private synchronized void setDownloadingFile(File downloadingFile) {
	_downloadingFile = downloadingFile;
    }

    protected synchronized File getDownloadingFile() {
	return _downloadingFile;
    }

    public synchronized void exit() {
	/* no-op */
    }

}
