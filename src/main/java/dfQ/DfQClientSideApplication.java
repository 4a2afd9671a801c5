/*
 * Client-side application that owns one DfClientProcess per configured client directory,
 * index-aligned with the directory arrays, plus a multiplexed server connector. Restart and exit
 * both go through stopThenStart, which runs the subclass's local transfer and, only on restart,
 * schedules the remote transfer on the daemon timer.
 */
package dfQ;

import dfQ.util.GlobalTimers;

import java.io.File;
import java.io.IOException;

public abstract class DfQClientSideApplication extends DfQApplication {

    final File[] _dfDirectory;
    final String[] _dfDirectoryPath;
    final ServerConnectorMultiplex _connector;
    DfClientProcess[] _dfClientProcess;
    boolean _exitted;

    public DfQClientSideApplication(
	    String[] dfDirectoryPaths,
	    String lockAndLogFileDirectory,
	    String localStorageDirectoryPath,
	    ServerConnectorParameters [] connectorParameters) {

	// The superclass starts the logs and background tasks before any client process exists.
	super(lockAndLogFileDirectory, localStorageDirectoryPath);
	_dfDirectoryPath = dfDirectoryPaths;
	_connector = new ServerConnectorMultiplex(connectorParameters);

	_dfDirectory = new File[_dfDirectoryPath.length];
	_dfClientProcess = new DfClientProcess[_dfDirectory.length];
	
	for(int i = 0; i < _dfDirectory.length; i++){
	    _dfDirectory[i] = new File(_dfDirectoryPath[i]);
	    _dfClientProcess[i] = new DfClientProcess(_dfDirectoryPath[i]);
	}

	_exitted = false;

	deleteOldFiles();
    }

    public synchronized boolean hasExitted(){
	return _exitted;
    }

    protected synchronized void runClient(int clientNumber){
	try {
	    // clientNumber is zero-based; logs show it one-based, so client 0 appears as "DF client
	    // 1".
	    _log.log("Starting DF client " + (clientNumber + 1) + "...");
	    _dfClientProcess[clientNumber].start();
	    _log.log("... DF Client " + (clientNumber + 1) + " started");
	} catch (IOException e) {
	    _errorLog.log("Couldn't start DF Client in directory "
		    + _dfDirectory[clientNumber].getPath() 
		    + "\n\tReason: " + e.getMessage());
	}
    }

    protected void stopClient(int clientNumber){
	_log.log("Stopping DF client " + (clientNumber + 1) + "...");
	_dfClientProcess[clientNumber].stop();
	_log.log("... DF client " + (clientNumber + 1) + " stopped");
    }

    public synchronized void restart(){
	stopThenStart(true);
    }

    public synchronized void stopThenStart(boolean performRestart){
	if (performRestart){
	    _log.log("Restarting ...");
	}else{
	    _log.log("Shutting down ...");
	}
	transferLocalFiles(performRestart);
	if (performRestart){
	    // Delay 0 runs the remote transfer right away on the timer thread, outside this
	    // synchronized call.
	    GlobalTimers.getDaemonTimer().schedule(
		    new DfQAppExecuteRemoteFileTransfer(this), 0);
	    _log.log("Remote file transfer scheduled");
	}
    }

    public synchronized void exit(){
	_log.log("Exitting...");
	// Set before shutting down, so hasExitted already reports true while the final local transfer
	// runs.
	_exitted = true;
	stopThenStart(false);
	_log.log("... exitted.");
    }

    protected abstract void transferLocalFiles(boolean performRestart);

    protected abstract void transferRemoteFiles();

}
