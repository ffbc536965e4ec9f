/*
 * Runs the Linux system-tray front end of the UpsTray monitor. It builds an AWT popup menu with
 * SNMP switches, configuration, software update, test mode, Open Monitor and Exit, and sends
 * commands over UDP to localhost on ports 51222 and 33654. Each displayed message rebuilds the
 * whole popup and icon, so menu state is carried across rebuilds by fields: isFirst, isExiting,
 * testModeStatus, currentImg and the inherited old-running and old-number flags. Periodic refresh
 * calls read server status through Cmd and swap the icon image only when a tracked state changes.
 */
package cn.com.selberel.console.linux;

import cn.com.selberel.cmd.Cmd;
import cn.com.selberel.console.DisplayItems;
import cn.com.selberel.console.UpsTray;
import cn.com.selberel.console.UpsTrayThread;
import cn.com.selberel.console.windows.MonitorConsole;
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
import java.awt.Image;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class LinuxConsoleTray extends UpsTray {
	
	private static final long serialVersionUID = -4737525294203739297L;
	protected Logger logger = Logger.getLogger(LinuxConsoleTray.class);
	protected static DisplayItems displayItems = new DisplayItems();

	private SystemTray tray = null;
	/**
	 * Reassigned on every rebuild; the icon is given the instance that initMenu creates last.
	 */
	public static PopupMenu popup;// 托盘菜单
	private Menu updateItem;// 更新或升级子菜单

	public MenuItem updateOnline,updateByUser;

	public MenuItem openMonitor;// 打开监控台菜单
	public MenuItem exitItem;

	/**
	 * Created in initMenu and filled by addLogMenu, so addLogMenu must run only after initMenu has
	 * assigned it.
	 */
	private Menu logList;
	private Image currentImg;// 当前显示的图片

	/**
	 * Stays true until the first displayMessage call; it keeps Open Monitor disabled in the very
	 * first menu build.
	 */
	private boolean isFirst = true;
	/**
	 * Set by Exit so that every later rebuild, including the ones stopMonitor causes, also creates
	 * Exit disabled.
	 */
	private boolean isExiting = false;

	/**
	 * Starts with the monitor-down image; a failure while building the tray is only printed, so
	 * the object is still created.
	 */
	public LinuxConsoleTray() {
		super();
		currentImg = monitorDownImg;
		try {
			initTray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 托盘图标菜单的设置
	 * 
	 */
	
	private boolean testModeStatus=false;
	/**
	 * testModeStatus lives outside the menu, so a rebuilt Start/Stop checkbox picks up the state
	 * from before the rebuild.
	 */
	public void addLogMenu() {
		// Resolves to log/testlog under the process working directory; the Logs item opens this
		// folder.
		final String path = System.getProperty("user.dir") + File.separator + "log" + File.separator + "testlog";
		// 4 2-menu 按钮
		final CheckboxMenuItem testMode = new CheckboxMenuItem("Start");
		testMode.addItemListener(
			new ItemListener() {
		
				public void itemStateChanged(ItemEvent e) {
					// Sends TEST_MODE#true or TEST_MODE#false to port 51222; a send failure is
					// only printed, and the label and flag still change.
					if(e.getStateChange()==ItemEvent.SELECTED){
						testMode.setLabel("Stop");
						testModeStatus=true;
						SystemTrayUDPClient client = null;
						try {
							client = new SystemTrayUDPClient("localhost", 51222);
							client.send("TEST_MODE#true".getBytes());
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} finally {
							if (client != null)
								client.close();
		
						}
					}else{
						testMode.setLabel("Start");
						testModeStatus=false;
						SystemTrayUDPClient client = null;
						try {
							client = new SystemTrayUDPClient("localhost", 51222);
							client.send("TEST_MODE#false".getBytes());
						} catch (IOException ioe) {
							ioe.printStackTrace();
						} finally {
							if (client != null)
								client.close();
						}
					
					}
				}
			});
		// AWT setState does not fire item events, so restoring the state here sends no UDP
		// message.
		if(testModeStatus){
			testMode.setLabel("Stop");
			testMode.setState(true);
		}else{
			testMode.setLabel("Start");
			testMode.setState(false);
		}
		logList.add(testMode);
		final MenuItem moreFile = new MenuItem("Logs");
		moreFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFile(path + File.separator);
			}
		});
		logList.add(moreFile);
	}

	/**
	 * 加入托盘图标，设置菜单
	 * 
	 */
	public void initTray() throws AWTException {
		if (SystemTray.isSupported()) {// 判断系统托盘可用才执行，
			tray = SystemTray.getSystemTray();// 获取当前系统的托盘
			popup = new PopupMenu();// 弹出菜单
			initMenu();
			// A rebuild keeps the image last shown, as the old-state flags are not reset here.
			trayIcon = new TrayIcon(currentImg, MyConstants.SERVER_NAME + " Monitor System", popup);
			// 作用：当系统托盘图标被鼠标左键单击时，执行以下事件
			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// Left-clicking the icon opens the same local URL as Open Monitor, built from
					// the configured "port".
					MonitorConsole.openURL(SystemEnv.getLocalURL(Config.getString("port")));

				}
			};
			trayIcon.addActionListener(listener);
			addToSystemTray();// 加入托盘图标
		}
	}

	public void initMenu() {
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LinuxMonitorConsole.openURL(SystemEnv.getLocalURL(Config.getString("port")));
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
				
				// Exit is disabled and isExiting set before stopMonitor, because stopMonitor shows
				// a message and so rebuilds the menu; the rebuilt Exit then stays disabled.
				// stopMonitor blocks until its stop thread completes, and only then are the
				// stopping flags set and CONSOLE_EXIT sent to port 33654.
				exitItem.setEnabled(false);
				isExiting = true;
				stopMonitor("exit");
				SystemEnv.stopping = true;
				UpsTrayThread.stopping = true;
				SystemTrayUDPClient client = null;
				try {
					client = new SystemTrayUDPClient("localhost", 33654);
					client.send("CONSOLE_EXIT".getBytes());
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					if (client != null)
						client.close();
				}
			}
		};

		// 以下是snmpmanager
		final MenuItem snmpItem = new MenuItem("SNMP Manager");
		final CheckboxMenuItem enableSnmpitem = new CheckboxMenuItem("Enable SNMP");// snmp
		final CheckboxMenuItem timeserver = new CheckboxMenuItem("SNMP Time Server");// snmp

		ActionListener snmplistener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		};

		ItemListener enableSNMP = new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				// Turning SNMP on stores showNetSNMP, re-enables the dependent items, restores the
				// time-server tick from issnmptimeserver and sends updateVIEWPOWER. Turning it off
				// clears and disables the time server and sends closeAllSNMP.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					Config.updateProperty("showNetSNMP", "true");
					snmpItem.setEnabled(true);
					timeserver.setEnabled(true);
					timeserver.setState(Config.getBoolean("issnmptimeserver"));
					sendUdpForProperties("updateVIEWPOWER");
				} else {
					Config.updateProperty("showNetSNMP", "false");// 关闭SNMP功能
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

		ActionListener configListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Only a version string starting with "1.6" selects ConfigFrame16; any other
				// value, such as "1.8.0" or "11", opens ConfigFrame15.
				if (System.getProperty("java.version").startsWith("1.6")) {
					ConfigFrame16.getInstance();
				} else {
					ConfigFrame15.getInstance();
				}
			}
		};

		// Replaces the popup initTray just made; this one is the menu the icon shows.
		popup = new PopupMenu();

		// 1 打开监控台菜单项
		openMonitor = new MenuItem("Open Monitor");
		// Example: on the first build it is disabled whatever the status. Later it starts enabled
		// only while the old-running flag is true.
		if (isFirst || !isOldRunning()) {
			openMonitor.setEnabled(false);
		}

		// 2 更新子菜单 包括OnLine Update和Upgrate at Manually
		updateItem = new Menu("Software Update");
		updateOnline = new MenuItem("Online Update");
		updateByUser = new MenuItem("Manually Update");
		updateItem.add(updateOnline);
		updateItem.add(updateByUser);

		// 3 菜单
		MenuItem configItem = new MenuItem("Configuration");
		
		// 4 2-menu 按钮
		logList = new Menu("Test Mode");
		
		// 5 退出系统菜单
		exitItem = new MenuItem("Exit");
		// The Exit listener has already disabled its own item, but that item is discarded on
		// rebuild, so the flag is needed.
		if (isExiting) {
			exitItem.setEnabled(false);
		}

		// 设置监听
		openMonitor.addActionListener(listener);
		configItem.addActionListener(configListener);
		enableSnmpitem.addItemListener(enableSNMP);// snmp
		snmpItem.addActionListener(snmplistener);
		timeserver.addItemListener(enabletimeserver);// timeserver
		
		updateOnline.addActionListener(updateOnlinelistener);
		updateByUser.addActionListener(updateByUserlistener);
		
		exitItem.addActionListener(exitlistener);
		// The SNMP items appear only when useSnmp is set, yet their state below is set either way.
		if(Config.getBoolean("useSnmp"))
		{
			popup.add(enableSnmpitem);// snmp
			popup.add(snmpItem);
			popup.add(timeserver);

		}
		
		popup.add(configItem);
		
		popup.add(updateItem);

		popup.add(logList);
		 // Must follow the logList assignment above, since addLogMenu adds into it.
		 addLogMenu();

		popup.add(openMonitor);
		popup.add(exitItem);

		// Syncs the SNMP items from the stored config; setState fires no listener, so no UDP
		// command is sent here.
		if (Config.getBoolean("showNetSNMP")) {// snmp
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

	// 实现displayMessage方法

	@Override
	public void displayMessage(String message) {
		// Expects at least three "###"-separated parts: part 1 is the text and part 2 an exact
		// MessageType name (INFO, WARNING, ERROR or NONE). "a###Battery low###WARNING" shows
		// "[MM-dd HH:mm:ss]Battery low" as a warning with caption " ". Fewer parts throw
		// ArrayIndexOutOfBoundsException, and an unknown type name throws
		// IllegalArgumentException.
		String messages[] = message.split("###");
		//MM-dd HH:mm:ss
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
		String time = df.format(new Date());
		String msg = "[" + time + "]" + messages[1];
		displayMessage(" ", msg, TrayIcon.MessageType.valueOf(messages[2]));

	}

	@Override
	public void displayMessage(String caption, String text, TrayIcon.MessageType messageType) {
		// Every message rebuilds the whole tray: initTray makes a new popup and icon, and
		// addToSystemTray swaps out the old icon. isFirst is cleared first, so from now on the
		// rebuilt "Open Monitor" item starts enabled while the monitor was last seen running.
		try {
			// 添加托盘菜单
			isFirst = false;
			initTray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Shown on the icon just rebuilt, or on the previous one if rebuilding failed.
		trayIcon.displayMessage(caption, text, messageType);
	}

	@Override
	public boolean statusisruning() {
		// Running only when both Cmd checks return 4; any other result from either counts as not
		// running.
		if ((4 == Cmd.rmiportstatus() && 4 == Cmd.serverstatusinapprun())) {
			return true;
		} else {
			return false;
		}

	}

	// 打开文件夹
	private void openFile(String url) {

		// Creates the folder if absent, runs chmod 777 on it and opens it with nautilus; any
		// failure, including a missing program, is only printed.
		try {
			File file = new File(url);
			if (!file.exists())
				file.mkdirs();
			Runtime.getRuntime().exec(new String[] { "chmod", "777", file.toString() });
			Runtime.getRuntime().exec(new String[] { "nautilus", file.toString() });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void startMonitor(String mark) {
		// 启动监控台线程
		displayMessage("Monitor is starting...", "please wait for a moment", TrayIcon.MessageType.INFO);// 显示启动信息
		LinuxStartMonitorThread start = new LinuxStartMonitorThread();
		if (mark.equalsIgnoreCase("updatePort")) {
			start.setUpdatePort(true);
		} else {
			start.setUpdatePort(false);
		}
		start.start();
		// Blocks the caller, polling once a second until the thread reports completion; interrupts
		// are swallowed.
		while (!start.isComplete()) {
			try {
				Thread.sleep(1000);
			} catch (Exception exc) {
			}
		}
	}

	@Override
	public void stopMonitor(String mark) {
		// 停止监控台线程
		if (mark.equalsIgnoreCase("exit")) {
			displayMessage("Monitor is exiting...", "please wait for a moment", TrayIcon.MessageType.INFO); // 显示关闭信息
		} else {
			displayMessage("Monitor is stopping...", "please wait for a moment", TrayIcon.MessageType.INFO); // 显示关闭信息
		}
		// Uses the same "updatePort" rule as startMonitor.
		LinuxStopMonitorThread thread = new LinuxStopMonitorThread();
		if (mark.equalsIgnoreCase("updatePort")) {
			thread.setUpdatePort(true);
		} else {
			thread.setUpdatePort(false);
		}
		thread.start();
		// This waits the same way for the stop thread. The old-state flags are cleared afterwards
		// and the tray shows the monitor down, so the next refresh redraws it if it is up.
		while (!thread.isComplete()) {
			try {
				Thread.sleep(1000);
			} catch (Exception exc) {
			}
		}
		
		setOldNumber(false);
		setOldRunning(false);
		trayIcon.setImage(monitorDownImg);
		setCurrentImg(monitorDownImg);
		// Refers to the item from the latest rebuild, which the displayMessage call above created.
		openMonitor.setEnabled(false);
	}

	/**
	 * 使用Udp发送指令
	 * 
	 * @param cmd
	 */
	public void sendUdpForProperties(String cmd) {
		// Sends to port 51222 as a string; every error is swallowed and the client is disconnected
		// if it was created.
		UdpClient udp = null;
		try {
			udp = new UdpClient("localhost");
			udp.setPort("51222");
			udp.send(cmd);
		} catch (Exception e) {
		} finally {
			if (udp != null)
				udp.disconnect();
		}
	}

	@Override
	public void refreshMonitorNumber(int number) {

		// Acts only when "number > 0" differs from the stored flag. Starting from false, 3 shows
		// appMonitorImg and stores true, 5 changes nothing, and 0 shows appNoneImg.
		if (isOldNumber() != number > 0) {
			if (number > 0) {
				trayIcon.setImage(appMonitorImg);
				setCurrentImg(appMonitorImg);
			} else {
				trayIcon.setImage(appNoneImg);
				setCurrentImg(appNoneImg);
			}
			setOldNumber(number > 0);
		}
	}

	/**
	 * 刷新托盘的图标
	 */
	@Override
	public void refreshTrayImg() {
		SystemTrayUDPClient client = null;
		try {
			boolean running = statusisruning();
			if (isOldRunning() != running) {
				// Becoming running shows appNoneImg; refreshMonitorNumber later switches to
				// appMonitorImg when the count is positive.
				if (running) {
					trayIcon.setImage(appNoneImg);
					setCurrentImg(appNoneImg);

				} else {
					trayIcon.setImage(monitorDownImg);
					setCurrentImg(monitorDownImg);

				}
				setOldRunning(running);
				openMonitor.setEnabled(running);
			}
			// While running, every call asks port 51222 for the processor number, even when
			// nothing changed.
			if (running) {
				client = new SystemTrayUDPClient("localhost", 51222);
				client.send("getProcessorNumber".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null)
				client.close();
		}
	}

	@Override
	public void refreshUpgrade(boolean online, boolean manually) {
		// Menu items are recreated on each rebuild, so these flags apply to the items current at
		// call time.
		updateOnline.setEnabled(online);
		updateByUser.setEnabled(manually);
	}

	@Override
	public void addToSystemTray() {
		try {
			// Removes at most the first installed icon before adding the new one, so the rebuild
			// swaps a single icon instead of piling them up.
			if (tray.getTrayIcons().length > 0)
				tray.remove(tray.getTrayIcons()[0]);
			tray.add(trayIcon);// 加入托盘图标
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	public Image getCurrentImg() {
		return currentImg;
	}

	public void setCurrentImg(Image currentImg) {
		this.currentImg = currentImg;
	}

	@Override
	public void setStartStop(boolean start, boolean stop) {
		
	}



}
