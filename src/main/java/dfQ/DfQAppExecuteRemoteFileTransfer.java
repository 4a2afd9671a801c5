/*
 * Timer task that calls the client application's remote file transfer on the timer's thread;
 * stopThenStart schedules it when restarting.
 */
package dfQ;

import java.util.TimerTask;

public class DfQAppExecuteRemoteFileTransfer extends TimerTask {

    private final DfQClientSideApplication _dfQApplication;

    public DfQAppExecuteRemoteFileTransfer(
	    DfQClientSideApplication dfQApplication) {
	this._dfQApplication = dfQApplication;
    }

    public void run() {
	_dfQApplication.transferRemoteFiles();
    }

}
