package dfQ.util;

import java.util.Timer;

/**
 * Extension of <code>java.util.Timer</code> to keep an underlying non daemon Thread
 * running (and with that keep the application alive) untill the Timer is
 * cancelled.
 */
class NonDaemonTimer extends Timer {
	/**
	 * This extra thread, not the timer's own daemon thread, is what keeps the JVM alive.
	 */
	private final SleepThread spawned;
	
	public NonDaemonTimer() {
		//  Base class must be in daemon mode.
		super(true);
		// Started in the constructor, so the JVM stays up from creation until cancel() is called.
		spawned = new SleepThread();
		spawned.start();
	}

	public void cancel() {
		// Tasks stop first, then the keep-alive thread is released.
		super.cancel();
		//  stop the SleepThread.
		spawned.exit();
	}
	class SleepThread extends Thread {
		boolean runForever = true;
		/**
		 * wait() releases the monitor, so exit() can acquire it and notify.
		 */
		public synchronized void run() {
			while (runForever) {
				try {
					// The loop guards against spurious wakeups; only runForever becoming false
					// ends the thread.
					wait();
				} catch (InterruptedException x) {
					//  Don't need to handle; done each cycle.
				}
			}
		}
		public synchronized void exit() {
			//  Kill the Thread.
			runForever = false;
			// Wakes the waiting thread so that it sees the flag and returns.
			notifyAll();
		}
	}
}
