package cn.com.selberel.console.linux;

import cn.com.selberel.console.windows.StartMonitorThread;

/**
 * On Linux the monitor always runs as an app.
 */
public class LinuxStartMonitorThread extends StartMonitorThread {

	/**
	 * Without this, the thread would start the Windows service through sc.
	 */
	public LinuxStartMonitorThread() {
		setApp(true);
	}
}
