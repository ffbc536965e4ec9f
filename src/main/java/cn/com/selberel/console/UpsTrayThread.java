package cn.com.selberel.console;

import cn.com.selberel.console.linux.LinuxConsoleTray;
import cn.com.selberel.console.windows.SystemConsoleTray;
import cn.com.selberel.socket.SystemTrayUDPServer;
import cn.com.voltronicpower.constants.MyConstants;

import java.io.IOException;

/**
 * The console's start, and the thread that refreshes the tray every 3 seconds.
 */
public class UpsTrayThread extends Thread {

	/**
	 * Written from other threads; volatile so the loop sees the change.
	 */
	public static volatile boolean stopping = false;
	/**
	 * Must be set before the threads start; StartUpgrade and ConfigFrame15 read it.
	 */
	public static UpsTray tray;

	public void run() {
		while (!stopping) {
			tray.refreshTrayImg();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// An interrupt does not end the loop; only stopping does.
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (MyConstants.IS_OS_WINDOWS) {
			tray = new SystemConsoleTray();
		} else {
			// The Linux tray has no Start item, so the console starts the monitor itself.
			tray = new LinuxConsoleTray();
			tray.startMonitor("");
		}
		// The listener binds UDP 33654 in its constructor, so a second console throws here before
		// any refresh thread starts.
		new SystemTrayUDPServer(tray).start();
		new UpsTrayThread().start();
	}
}
