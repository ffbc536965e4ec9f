package cn.com.selberel.console.windows;

/**
 * Stops the monitor, then waits up to 30 s for it to be down.
 */
public class StopMonitorThread extends StartMonitorThread {

	public StopMonitorThread() {
		// All the work is in run; false makes it stop and wait for down.
		start = false;
	}
}
