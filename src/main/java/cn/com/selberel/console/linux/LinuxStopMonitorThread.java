package cn.com.selberel.console.linux;

import cn.com.selberel.console.windows.StopMonitorThread;

/**
 * On Linux the monitor always runs as an app.
 */
public class LinuxStopMonitorThread extends StopMonitorThread {

	/**
	 * Without this, the thread would stop the Windows service through sc.
	 */
	public LinuxStopMonitorThread() {
		setApp(true);
	}
}
