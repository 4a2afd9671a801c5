/*
 * Timer task whose each run restarts the client application at default priority; cancelling it
 * exits the application first, then cancels the task.
 */
package dfQ;

import java.util.TimerTask;

public class DfQClientSideApplicationRunner extends TimerTask {

    private final DfQClientSideApplication _csa;

    public DfQClientSideApplicationRunner(DfQClientSideApplication csa){
	this._csa = csa;
    }

    public void run(){
	Thread.currentThread().setPriority(ThreadPriority.DEFAULT_PRIORITY);
	_csa.restart();
    }

    public boolean cancel(){
	_csa.exit();
	return super.cancel();
    }

}
