package cn.com.selberel.console.windows;

import cn.com.selberel.cmd.Cmd;

import org.apache.log4j.Logger;

/**
 * Starts the monitor, as an app or as the service, then waits up to 30 s for it to be up.
 * It always ends complete, since the tray waits for it.
 */
public class StartMonitorThread extends Thread {

	private static final Logger logger = Logger.getLogger(StartMonitorThread.class);

	/**
	 * StopMonitorThread sets this to false to stop instead.
	 */
	protected boolean start = true;
	private boolean updatePort;
	private boolean app;
	/**
	 * Volatile so the waiting thread sees the end.
	 */
	private volatile boolean complete = false;

	public void run() {
		try {
			// Four cases: start or stop, each as an app or as the service.
			if (start && app) {
				Cmd.startDaemon();
			} else if (start) {
				Cmd.startService();
			} else if (app) {
				Cmd.stopDaemon();
			} else {
				Cmd.stopService();
			}
			boolean up = Cmd.rmiportstatus() == 4;
			// Polls once a second, up to 30 times, until the state matches start. When time runs
			// out it gives up without an error.
			for (int i = 0; i < 30 && up != start; i++) {
				Thread.sleep(1000);
				up = Cmd.rmiportstatus() == 4;
			}
			// updatePort changes only this log line.
			logger.info("monitor " + (up ? "up" : "down") + (updatePort ? " for the new port" : ""));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			complete = true;
		}
	}

	public void setUpdatePort(boolean updatePort) {
		this.updatePort = updatePort;
	}

	public void setApp(boolean app) {
		this.app = app;
	}

	public boolean isComplete() {
		return complete;
	}
}
