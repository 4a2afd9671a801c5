package dfQ.util;

import java.util.Timer;

/**
 * Container for global use <code>java.util.Timer</code> objects.
 */
public abstract class GlobalTimers {
	// Singleton Timer to generate and consume timed tasks.
	private static Timer _nonDaemonTimer;
	/**
	 * Created once, when the class loads; all callers share it.
	 */
	private static final Timer _daemonTimer;
	static {
		_daemonTimer = getNewTimer(true);
	}
	/**
	 * Obtains the single instance of non daemon Timer to run tasks inside the VM
	 * until execution exits.
	 * @return the single instance of non daemon Timer to run tasks.
	 */
	public static synchronized Timer getNonDaemonTimer() {
		// Created at the first request, because it keeps the JVM alive until it is cancelled.
		if (_nonDaemonTimer == null) _nonDaemonTimer = getNewTimer(false);
		return _nonDaemonTimer;
	}
	/**
	 * Obtains the single instance of daemon Timer to run tasks. This
	 * Timer is daemon, so it will be terminated when all other non daemon
	 * tasks stop.
	 * @return the single instance of daemon Timer to run tasks.
	 */
	public static Timer getDaemonTimer() {
		return _daemonTimer;
	}
	
	public static Timer getNewTimer(boolean daemon) {
		// Every call creates a new timer, each with its own threads.
		if (daemon) {
			//  Use whatever the Timer supplies.
			return new Timer(true);
		} else {
			//  Use our forced non-daemon thread Timer.
			return new NonDaemonTimer();
		}
	}
}
