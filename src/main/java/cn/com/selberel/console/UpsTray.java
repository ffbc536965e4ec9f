/*
 * Abstract base of the Windows and Linux trays: it holds the icon, five status images loaded from
 * /images/ on the classpath and two remembered flags, and declares the message, start, stop,
 * refresh and menu methods the subclasses supply.
 */
package cn.com.selberel.console;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.Serializable;

/**
 * What the Windows and the Linux tray share: the icon, its images and the last state shown.
 */
public abstract class UpsTray implements Serializable {

	private static final long serialVersionUID = 1L;

	protected TrayIcon trayIcon;

	protected Image monitorDownImg = image("monitorDown.png");
	protected Image appMonitorImg = image("appMonitor.png");
	protected Image appNoneImg = image("appNone.png");
	protected Image serverMonitorImg = image("serverMonitor.png");
	protected Image serverNoneImg = image("serverNone.png");

	/**
	 * Both start false, and only these setters change them.
	 */
	private boolean oldNumber = false;
	private boolean oldRunning = false;

	private static Image image(String name) {
		return Toolkit.getDefaultToolkit().getImage(UpsTray.class.getResource("/images/" + name));
	}

	public boolean isOldNumber() {
		return oldNumber;
	}

	public void setOldNumber(boolean oldNumber) {
		this.oldNumber = oldNumber;
	}

	public boolean isOldRunning() {
		return oldRunning;
	}

	public void setOldRunning(boolean oldRunning) {
		this.oldRunning = oldRunning;
	}

	/**
	 * SystemTrayUDPServer passes any received text that contains ###; stubs/Monitor.java sends a
	 * caption, a text and a type joined by ###.
	 */
	public abstract void displayMessage(String message);

	public abstract void displayMessage(String caption, String text, TrayIcon.MessageType messageType);

	public abstract boolean statusisruning();

	public abstract void startMonitor(String mark);

	public abstract void stopMonitor(String mark);

	public abstract void refreshMonitorNumber(int number);

	public abstract void refreshTrayImg();

	/**
	 * StartUpgrade calls it with false, false before an install and with true, true when the
	 * install ends, whether it succeeded or failed.
	 */
	public abstract void refreshUpgrade(boolean online, boolean manually);

	public abstract void addToSystemTray();

	public abstract void setStartStop(boolean start, boolean stop);
}
