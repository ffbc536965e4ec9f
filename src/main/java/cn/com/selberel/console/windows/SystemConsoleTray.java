/*
 * Runs a system-tray icon whose popup menu controls a local monitor service: start and stop, SNMP
 * options, configuration, software update, a debug test mode and exit. Menu actions either call
 * Cmd and worker threads or send short UDP commands to localhost ports 51222 and 33654. The
 * constructor builds the tray through initTray, which needs initMenu to fill the popup before the
 * TrayIcon is made. refreshTrayImg and refreshMonitorNumber swap the icon image only when the
 * tracked state changes or a first-call flag is set. startMonitor and stopMonitor reset those
 * flags and block their caller until their worker threads finish.
 */
package cn.com.selberel.console.windows;

import cn.com.selberel.cmd.Cmd;
import cn.com.selberel.console.UpsTray;
import cn.com.selberel.console.UpsTrayThread;
import cn.com.selberel.socket.SystemTrayUDPClient;
import cn.com.selberel.upgrade.StartUpgrade;
import cn.com.selberel.view.ConfigFrame15;
import cn.com.selberel.view.ConfigFrame16;
import cn.com.voltronicpower.communicate.UdpClient;
import cn.com.voltronicpower.configure.Config;
import cn.com.voltronicpower.configure.SystemEnv;
import cn.com.voltronicpower.constants.MyConstants;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SystemConsoleTray extends UpsTray {

	private static final long serialVersionUID = -5072675904974855971L;

	public static final Logger logger = Logger.getLogger(SystemConsoleTray.class);

	private SystemTray tray = null;
	/**
	 * Static and replaced on each initTray call, so it holds the menu of the most recently built
	 * tray.
	 */
	public static PopupMenu popup;

	private CheckboxMenuItem startItem;
	private CheckboxMenuItem stopItem;

	/**
	 * Set by startMonitor and stopMonitor to true when Cmd.serverstatus() returns 1060; it picks
	 * the app or server variant of each icon image.
	 */
	private boolean inApp;

	private Menu updateItem;
	public MenuItem updateOnline;
	public MenuItem updateByUser;
	private Menu logList;
	public MenuItem openMonitor;
	public MenuItem exitItem;

	/**
	 * Forces refreshTrayImg to redraw on its next call even if the running state is unchanged;
	 * stopMonitor sets it back to true.
	 */
	private boolean isFirst = true;
	/**
	 * Same role for refreshMonitorNumber; startMonitor sets it back to true.
	 */
	private boolean isFirstNumber = true;

	/**
	 * Both calls share one try, so if initTray throws, Cmd.startDaemon is skipped and the
	 * exception is only logged.
	 */
	public SystemConsoleTray() {
		try {
			initTray();
			Cmd.startDaemon();
		} catch (Exception e) {
			logger.info("dfadadfadfsdf:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public void registerService() {
		Cmd.registerService();
	}

	public void initTray() throws AWTException {

		// Does nothing when the platform has no system tray.
		if (SystemTray.isSupported()) {

			tray = SystemTray.getSystemTray();

			popup = new PopupMenu();

			initMenu();

			// Starts with the "down" image until refreshTrayImg learns the running state.
			trayIcon = new TrayIcon(monitorDownImg, MyConstants.SERVER_NAME + " Monitor System", popup);
			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MonitorConsole.openURL(SystemEnv.getLocalURL(Config.getString("port")));
				}
			};

			// Activating the icon itself opens the same local page as the Open Monitor item.
			trayIcon.addActionListener(listener);

			addToSystemTray();
		}
	}

	/**
	 * Kept on the instance so that addLogMenu restores the checkbox label and state whenever the
	 * Debug Mode menu is rebuilt.
	 */
	private boolean testModeStatus = false;

	/**
	 * Must run after initMenu has created logList. Each toggle opens a fresh UDP client to
	 * localhost:51222, sends TEST_MODE#true or TEST_MODE#false and closes it in finally.
	 */
	public void addLogMenu() {
		// With user.dir C:\app on Windows this gives C:\app\log\testlog, which openFile creates if
		// missing.
		final String path = System.getProperty("user.dir") + File.separator + "log" + File.separator + "testlog";
		final CheckboxMenuItem testMode = new CheckboxMenuItem("Start");
		testMode.addItemListener(new ItemListener() { // 点击事件

			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					testMode.setLabel("Stop");
					testModeStatus = true;
					SystemTrayUDPClient client = null;
					try {
						client = new SystemTrayUDPClient("localhost", 51222);
						client.send("TEST_MODE#true".getBytes());
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally {
						if (client != null) {
							client.close();
						}
					}
				} else {
					testMode.setLabel("Start");
					testModeStatus = false;
					SystemTrayUDPClient client = null;
					try {
						client = new SystemTrayUDPClient("localhost", 51222);
						client.send("TEST_MODE#false".getBytes());
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally {
						if (client != null) {
							client.close();
						}
					}
				}
			}
		});

		// AWT's setState does not fire item events, so restoring the state here sends no UDP
		// message.
		if (testModeStatus) {
			testMode.setLabel("Stop");
			testMode.setState(true);
		} else {
			testMode.setLabel("Start");
			testMode.setState(false);
		}

		logList.add(testMode);

		MenuItem moreFile = new MenuItem("Logs");
		moreFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFile(path + File.separator);
			}
		});

		logList.add(moreFile);
	}

	public void initMenu() {
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MonitorConsole.openURL(SystemEnv.getLocalURL(Config.getString("port")));
			}
		};

		ActionListener updateOnlinelistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StartUpgrade start = new StartUpgrade();
				start.updateOnline();
			}
		};

		ActionListener updateByUserlistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StartUpgrade start = new StartUpgrade();
				start.updateByUser();
			}
		};

		ActionListener exitlistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When exitMonitor is true, the monitor is stopped first, and this listener waits
				// until the stop worker completes. Exit is then disabled, UpsTrayThread.stopping
				// is raised and CONSOLE_EXIT goes to localhost:33654.
				boolean isExitMonitor = Config.getBoolean("exitMonitor");

				if (isExitMonitor) {
					stopMonitor("");
				}
				exitItem.setEnabled(false);
				UpsTrayThread.stopping = true;
				SystemTrayUDPClient client = null;
				try {
					client = new SystemTrayUDPClient("localhost", 33654);
					client.send("CONSOLE_EXIT".getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if (client != null) {
						client.close();
					}
				}
			}
		};

	
		ActionListener configListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A java.version such as "1.6.0_45" opens ConfigFrame16; any other, e.g.
				// "1.8.0_202", opens ConfigFrame15.
				if(System.getProperty("java.version").startsWith("1.6")){
					ConfigFrame16.getInstance();
				}else{
					ConfigFrame15.getInstance();
				}
			}
		};

		ItemListener startlistener = new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				// Start and Stop share this listener; the item's label decides which action runs,
				// whatever the new checkbox state is. It runs off the event thread, as it waits.
				new Thread() {
					public void run() {
						if (e.getItem().toString().equals("Start Monitor")) {
							startMonitor("");
						} else {
							stopMonitor("");
						}
					}
				}.start();
			}
		};

		final MenuItem snmpItem = new MenuItem("SNMP Manager");
		ActionListener snmplistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		};

		final CheckboxMenuItem enableSnmpitem = new CheckboxMenuItem("Enable SNMP");
		final CheckboxMenuItem timeserver = new CheckboxMenuItem("SNMP Time Server");
		// On enable the time-server box reloads from issnmptimeserver and updateVIEWPOWER is sent;
		// on disable the box is cleared without firing its listener, so issnmptimeserver keeps its
		// stored value, and closeAllSNMP is sent.
		ItemListener enableSNMP = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					Config.updateProperty("showNetSNMP", "true");
					snmpItem.setEnabled(true);
					timeserver.setEnabled(true);
					timeserver.setState(Config.getBoolean("issnmptimeserver"));
					sendUdpForProperties("updateVIEWPOWER");
				} else {
					Config.updateProperty("showNetSNMP", "false");
					snmpItem.setEnabled(false);
					timeserver.setEnabled(false);
					timeserver.setState(false);
					sendUdpForProperties("closeAllSNMP");
				}
			}
		};
		ItemListener enabletimeserver = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					Config.updateProperty("issnmptimeserver", "true");
				} else {
					Config.updateProperty("issnmptimeserver", "false");
				}
			}
		};

		// Stays disabled until refreshTrayImg sees the monitor running.
		openMonitor = new MenuItem("Open Monitor");
		openMonitor.setEnabled(false);

		// Both checkboxes share startlistener; refreshTrayImg and setStartStop keep exactly one
		// enabled.
		startItem = new CheckboxMenuItem("Start Monitor");
		stopItem = new CheckboxMenuItem("Stop Monitor");

		updateItem = new Menu("Software Update");

		updateOnline = new MenuItem("Online Update");
		updateByUser = new MenuItem("Manually Update");

		updateItem.add(updateOnline);
		updateItem.add(updateByUser);

		MenuItem configItem = new MenuItem("Configuration");
	
		logList = new Menu("Debug Mode");

		exitItem = new MenuItem("Exit");

		openMonitor.addActionListener(listener);
		configItem.addActionListener(configListener);
		startItem.addItemListener(startlistener);
		stopItem.addItemListener(startlistener);
		enableSnmpitem.addItemListener(enableSNMP);
		snmpItem.addActionListener(snmplistener);
		timeserver.addItemListener(enabletimeserver);
		updateOnline.addActionListener(updateOnlinelistener);
		updateByUser.addActionListener(updateByUserlistener);
		exitItem.addActionListener(exitlistener);

		popup.add(startItem);
		popup.add(stopItem);
		// The SNMP items are built and their states set below either way; they only appear in the
		// menu when USE_SNMP is true.
		if (MyConstants.USE_SNMP){
			popup.add(enableSnmpitem);
			popup.add(snmpItem);
			popup.add(timeserver);	
		}
		popup.add(configItem);
		popup.add(updateItem);
		popup.add(logList);
		// Placed after logList is created and added, since addLogMenu fills that menu.
		addLogMenu();
		popup.add(openMonitor);
		popup.add(exitItem);

		// Initial SNMP states come from config; setState fires no listener, so startup writes no
		// property and sends no UDP.
		if (Config.getBoolean("showNetSNMP")) {
			enableSnmpitem.setState(true);
			snmpItem.setEnabled(true);
			timeserver.setEnabled(true);
			timeserver.setState(Config.getBoolean("issnmptimeserver"));
		} else {
			enableSnmpitem.setState(false);
			snmpItem.setEnabled(false);
			timeserver.setEnabled(false);
		}

	}

	@Override
	public void displayMessage(String text) {

	}

	@Override
	public void displayMessage(String caption, String text, TrayIcon.MessageType messageType) {
		if (trayIcon == null) {
			try {
				initTray();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		if (!caption.equals("SERVICE_START")) {
			trayIcon.displayMessage(caption, text, messageType);
		}
	}

	public void addToSystemTray() {
		try {
			// SystemTray.add throws IllegalArgumentException for an icon already added, so
			// removing first lets this be called repeatedly.
			tray.remove(trayIcon);
			tray.add(trayIcon);
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	public boolean isInApp() {
		return inApp;
	}

	public void setInApp(boolean inApp) {
		this.inApp = inApp;
	}

	public void refreshMonitorNumber(int number) {
		// Compares only whether number is positive with the stored flag: going from 0 to 3
		// switches to the "monitor" image, from 3 to 5 changes nothing, and zero or negative
		// counts use the "none" image.
		if ((this.isOldNumber() != (number > 0)) || isFirstNumber) {

			if (number > 0) {
				if (isInApp()) {
					trayIcon.setImage(appMonitorImg);
				} else {
					trayIcon.setImage(serverMonitorImg);
				}
			} else {
				if (isInApp()) {
					trayIcon.setImage(appNoneImg);
				} else {
					trayIcon.setImage(serverNoneImg);
				}
			}
			this.setOldNumber(number > 0);
			isFirstNumber = false;
		}
	}

	public void refreshTrayImg() {
		SystemTrayUDPClient client = null;
		try {

			// The monitor counts as running only when Cmd.rmiportstatus() returns 4.
			boolean running = Cmd.rmiportstatus() == 4;

			if ((isOldRunning() != running) || isFirst) {

				if (running) {
					if (isInApp()) {
						trayIcon.setImage(appNoneImg);
					} else {
						trayIcon.setImage(serverNoneImg);
					}
				} else {
					trayIcon.setImage(monitorDownImg);
				}
				// setState does not fire startlistener, so syncing the checkboxes here starts or
				// stops nothing.
				startItem.setEnabled(!running);
				stopItem.setEnabled(running);
				startItem.setState(running);
				stopItem.setState(!running);

				openMonitor.setEnabled(running);
				isFirst = false;
				this.setOldRunning(running);
			}

			if (!running) {
				return;
			}

			// While running, getProcessorNumber is sent to localhost:51222 on every call, not only
			// on a state change.
			client = new SystemTrayUDPClient("localhost", 51222);

			client.send("getProcessorNumber".getBytes("UTF-8"));

		} catch (Exception e) {
			logger.info(e.getMessage(), e);
		} finally {
			if (client != null) {
				client.close();
			}
		}

	}

	public boolean statusisruning() {
		// True only when both status calls return 4.
		if (Cmd.rmiportstatus() == 4 && Cmd.serverstatusinapprun() == 4) {
			return true;
		}
		return false;
	}

	private void openFile(final String url) {
		try {
			File file = new File(url);
			if (!file.exists()) {
				file.mkdirs();
			}
			// On Windows the folder opens through the shell file handler; elsewhere through the
			// desktop's opener.
			if (MyConstants.IS_OS_WINDOWS) {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + file);
			} else {
				Runtime.getRuntime().exec(new String[] { "xdg-open", file.getAbsolutePath() });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Enables each update item independently; the Software Update submenu itself stays enabled.
	 */
	public void refreshUpgrade(boolean online, boolean manually) {
		updateOnline.setEnabled(online);
		updateByUser.setEnabled(manually);
	}

	/**
	 * The mark matches "updatePort" case-insensitively, so "UPDATEPORT" also sets the worker's
	 * update-port flag. inApp is decided before the worker starts, and isFirstNumber is reset so
	 * that the next count redraws the icon.
	 */
	public void startMonitor(String mark) {

		displayMessage("Monitor is starting...", "Please wait...", TrayIcon.MessageType.INFO);
		StartMonitorThread startMonitor = new StartMonitorThread();

		if (Cmd.serverstatus() == 1060) {
			setInApp(true);
		} else {
			setInApp(false);
		}

		if (mark.equalsIgnoreCase("updatePort")) {
			startMonitor.setUpdatePort(true);
		} else {
			startMonitor.setUpdatePort(false);
		}

		startMonitor.setApp(inApp);
		startMonitor.start();

		isFirstNumber = true;

		// Blocks the calling thread, polling once a second, until the worker reports completion.
		while (!startMonitor.isComplete()) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// After the worker finishes, only Stop Monitor is left enabled.
		this.setStartStop(false, true);
	}

	public void stopMonitor(String mark) {

		boolean isUpdatePort = false;

		// "exit" (any case) also stops the daemon through Cmd.stopDaemon before the message is
		// shown; "updatePort" passes the update-port flag to the worker.
		if (mark.equalsIgnoreCase("exit")) {
			Cmd.stopDaemon();
			displayMessage("Monitor is exiting...", "Please wait...", TrayIcon.MessageType.INFO);
		} else if (mark.equalsIgnoreCase("updatePort")) {
			displayMessage("Monitor is stopping...", "Please wait...", TrayIcon.MessageType.INFO);
			isUpdatePort = true;
		} else {
			displayMessage("Monitor is stopping...", "Please wait...", TrayIcon.MessageType.INFO);
		}

		StopMonitorThread stop = new StopMonitorThread();

		if (Cmd.serverstatus() == 1060) {
			setInApp(true);
		} else {
			setInApp(false);
		}

		stop.setApp(inApp);
		stop.setUpdatePort(isUpdatePort);
		stop.start();
		// Makes the next refreshTrayImg call redraw the icon and menu states.
		isFirst = true;

		// Polls once a second; exceptions from sleep are ignored and waiting goes on until the
		// worker reports completion.
		while (!stop.isComplete()) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {

			}
		}

		// Leaves only Start Monitor enabled.
		this.setStartStop(true, false);
	}

	public void sendUdpForProperties(String cmd) {
		UdpClient udp = null;
		try {
			udp = new UdpClient("127.0.0.1");
			udp.setPort("51222");
			udp.send(cmd);
		} catch (Exception e) {
		} finally {
			if (udp != null)
				udp.disconnect();
		}
	}

	@Override
	public void setStartStop(boolean start, boolean stop) {
		startItem.setEnabled(start);
		stopItem.setEnabled(stop);
	}
}
