/*
 * Drives the console against stubs/Monitor.java, run with 2 devices, from a temporary working
 * directory that holds a copy of config.properties with daemon pointed at it. The class setup
 * starts that monitor once for all tests, and a test that stops it starts it again at its end.
 * Menu items are found by label and clicked by dispatching events. Results are checked on the
 * monitor's page, in the config file, or in the file named by OPENED.
 */
package cn.com.selberel.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.selberel.cmd.Cmd;
import cn.com.selberel.console.linux.LinuxConsoleTray;
import cn.com.selberel.console.windows.SystemConsoleTray;
import cn.com.selberel.view.ConfigFrame15;
import cn.com.voltronicpower.configure.Config;
import cn.com.voltronicpower.configure.SystemEnv;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's jobs, with stubs/Monitor.java as the monitor, on a copy of config.properties in a
 * folder whose name holds a space. src/test/bin stands in for xdg-open and nautilus.
 */
public class UpsTrayTest {

	static File dir;
	static LinuxConsoleTray tray;
	/**
	 * With OPENED unset, new File(null) throws NullPointerException and the class fails to load.
	 */
	static File opened = new File(System.getenv("OPENED"));

	@BeforeClass
	public static void startMonitor() throws Exception {
		Properties config = new Properties();
		InputStream in = new FileInputStream("config.properties");
		config.load(in);
		in.close();
		// The java launcher runs the single source file, and 2 is the device count that
		// pageShows("Devices: 2") later expects.
		config.setProperty("daemon", "java " + new File("stubs/Monitor.java").getAbsolutePath() + " 2");
		dir = Files.createTempDirectory("ups console").toFile();
		OutputStream out = new FileOutputStream(new File(dir, "config.properties"));
		config.store(out, null);
		out.close();
		// Config, Cmd.startDaemon and StartUpgrade read user.dir on each call, so from here they
		// all work in the temporary folder, and the monitor started there reads the copied config.
		System.setProperty("user.dir", dir.getPath());
		tray = new LinuxConsoleTray();
		UpsTrayThread.tray = tray;
		tray.startMonitor("");
	}

	@AfterClass
	public static void stopMonitor() {
		Cmd.stopDaemon();
	}

	/** The console as the user starts it, driven through its menu; its exit code tells how far it got. */
	public static void main(String[] args) throws Exception {
		// Runs in a child JVM started by the first test. The exit code names the failed step: 2
		// means the monitor was never shown up, 3 means no test-mode reply came, and 4 means Exit
		// did not end the process within 10 s; the test expects 0.
		UpsTrayThread.main(args);
		LinuxConsoleTray console = (LinuxConsoleTray) UpsTrayThread.tray;
		// The refresh shows the monitor up, then its device count that came back through the listener.
		for (int i = 0; i < 100 && console.trayIcon.getImage() != console.appMonitorImg; i++)
			Thread.sleep(100);
		// After at most 10 s of polling, both the Open Monitor item and the icon image must show
		// the monitor up.
		if (!console.openMonitor.isEnabled() || console.trayIcon.getImage() != console.appMonitorImg)
			exit(2);
		// The monitor answers Test Mode with a message: a balloon on a rebuilt tray that keeps its image.
		PopupMenu menu = LinuxConsoleTray.popup;
		// item searches submenus too, so this is the first Start found in menu order, which the
		// comment above ties to Test Mode.
		click(item(menu, "Start"));
		// A popup object other than the saved one shows that the menu was rebuilt; polling stops
		// after 10 s.
		for (int i = 0; i < 100 && LinuxConsoleTray.popup == menu; i++)
			Thread.sleep(100);
		if (!pageShows("Test mode: on") || LinuxConsoleTray.popup == menu || console.trayIcon.getImage() != console.appMonitorImg)
			exit(3);
		click(item(LinuxConsoleTray.popup, "Exit"));
		Thread.sleep(10000);
		exit(4);
	}

	static void exit(int step) {
		Cmd.stopDaemon();
		System.exit(step);
	}

	@Test
	public void consoleStartsShowsTheMonitorAndExitsWithIt() throws Exception {
		// Cmd.startDaemon does nothing while rmiport answers, so the shared monitor is stopped
		// first to let the child start its own.
		tray.stopMonitor("");
		File log = new File(dir, "console.log");
		Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				UpsTrayTest.class.getName()).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// The timed waitFor returns false after 90 s instead of throwing; destroy then ends a hung
		// child so the next waitFor gives an exit code, and the log becomes the failure message.
		console.waitFor(90, TimeUnit.SECONDS);
		console.destroy();
		assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), 0, console.waitFor());
		// With the child gone, nothing answers on either port, and serverstatus gives 1060 when sc
		// finds no service or cannot run.
		assertEquals(1, Cmd.rmiportstatus());
		assertEquals(1, Cmd.serverstatusinapprun());
		assertEquals(1060, Cmd.serverstatus());
		tray.startMonitor("");
	}

	@Test
	public void openMonitorAndTheIconOpenTheMonitorPage() throws Exception {
		String url = SystemEnv.getLocalURL(Config.getString("port"));
		// Deleting the file first makes opened() wait for a new write instead of reading the last
		// one.
		opened.delete();
		click(item(LinuxConsoleTray.popup, "Open Monitor"));
		assertEquals(url, opened());
		opened.delete();
		tray.trayIcon.getActionListeners()[0].actionPerformed(null);
		assertEquals(url, opened());
	}

	@Test
	public void refreshShowsTheMonitorStoppedAndLeavesNoSocketOpen() throws Exception {
		tray.refreshTrayImg();
		// Counts this JVM's open descriptors under /proc/self/fd, so the test runs only on Linux;
		// 30 more refreshes may add fewer than 10.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 30; i++)
			tray.refreshTrayImg();
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		assertTrue(tray.openMonitor.isEnabled());
		tray.stopMonitor("");
		tray.displayMessage("x###menu rebuilt###INFO");
		tray.refreshTrayImg();
		assertFalse(tray.openMonitor.isEnabled());
		assertEquals(tray.monitorDownImg, tray.trayIcon.getImage());
		tray.startMonitor("");
	}

	@Test
	public void windowsTrayStopsAndStartsTheMonitorAsAnApp() throws Exception {
		new SystemConsoleTray();
		click(item(SystemConsoleTray.popup, "Stop Monitor"));
		assertEquals(1, status(1));
		click(item(SystemConsoleTray.popup, "Start Monitor"));
		assertEquals(4, status(4));
	}

	/** The monitor's status once it is the one wanted, or after 35 s. */
	static int status(int wanted) throws Exception {
		// Polls 350 times, 100 ms apart, for 35 s in all, which is longer than the 30 s that
		// StartMonitorThread waits.
		for (int i = 0; i < 350 && Cmd.rmiportstatus() != wanted; i++)
			Thread.sleep(100);
		return Cmd.rmiportstatus();
	}

	@Test
	public void configurationRefusesWhatIsNotAPort() {
		ConfigFrame15 frame = ConfigFrame15.getInstance();
		String port = Config.getString("port");
		// Empty text and 80a fail the digit pattern, 0 is below 1, and 65536 is above 65535; each
		// must leave the stored port unchanged and show the error.
		for (String wrong : new String[] { "", "80a", "0", "65536" }) {
			frame.portField.setText(wrong);
			frame.saveButton.doClick();
			assertEquals(port, Config.getString("port"));
			assertEquals("The port must be a number from 1 to 65535.", frame.message.getText());
		}
	}

	@Test
	public void configurationStoresThePortAndRestartsTheMonitorOnIt() throws Exception {
		ServerSocket free = new ServerSocket(0);
		String port = String.valueOf(free.getLocalPort());
		free.close();
		ConfigFrame15 frame = ConfigFrame15.getInstance();
		frame.portField.setText(port);
		frame.saveButton.doClick();
		assertEquals(port, Config.getString("port"));
		// pageShows reads the port from the config on each try, so finding 2 devices there means
		// the monitor came up on the new port.
		assertTrue(pageShows("Devices: 2"));
	}

	@Test
	public void onlineUpdateInstallsTheZipAtUpdateURL() throws Exception {
		File zip = new File(dir, "update.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("lib/new.txt"));
		out.write("new".getBytes("UTF-8"));
		out.close();
		Config.updateProperty("updateURL", zip.toURI().toString());
		click(item(LinuxConsoleTray.popup, "Online Update"));
		// Read straight after the click, so the install must finish inside the click's listener
		// call.
		assertEquals("new", new String(Files.readAllBytes(new File(dir, "lib/new.txt").toPath()), "UTF-8"));
	}

	@Test
	public void onlineUpdateInstallsNothingWhenNothingOrNoZipIsServed() throws Exception {
		// missing.zip makes openStream fail, and config.properties is no zip, so nothing is
		// extracted; the sorted listing must be the same after each attempt.
		for (String name : new String[] { "missing.zip", "config.properties" }) {
			Config.updateProperty("updateURL", new File(dir, name).toURI().toString());
			TreeSet<String> before = new TreeSet<String>(Arrays.asList(dir.list()));
			click(item(LinuxConsoleTray.popup, "Online Update"));
			assertEquals(before, new TreeSet<String>(Arrays.asList(dir.list())));
		}
	}

	@Test
	public void logsOpensTheTestLogFolder() throws Exception {
		opened.delete();
		click(item(LinuxConsoleTray.popup, "Logs"));
		assertEquals(new File(dir, "log/testlog").getPath(), opened());
		assertTrue(new File(dir, "log/testlog").isDirectory());
	}

	@Test
	public void snmpItemsAreSentStoredAndShownAgain() throws Exception {
		Config.updateProperty("showNetSNMP", "false");
		Config.updateProperty("issnmptimeserver", "false");
		tray.displayMessage("x###menu rebuilt###INFO");
		click(item(LinuxConsoleTray.popup, "Enable SNMP"));
		click(item(LinuxConsoleTray.popup, "SNMP Time Server"));
		// The monitor's page lists the commands it received, so updateVIEWPOWER there shows the
		// items sent it.
		assertTrue(pageShows("updateVIEWPOWER"));
		tray.displayMessage("x###menu rebuilt###INFO");
		assertTrue(((CheckboxMenuItem) item(LinuxConsoleTray.popup, "Enable SNMP")).getState());
		assertTrue(((CheckboxMenuItem) item(LinuxConsoleTray.popup, "SNMP Time Server")).getState());
		// Turning SNMP off unchecks the time server but keeps its stored choice.
		click(item(LinuxConsoleTray.popup, "Enable SNMP"));
		assertTrue(pageShows("closeAllSNMP"));
		assertFalse(Config.getBoolean("showNetSNMP"));
		assertTrue(Config.getBoolean("issnmptimeserver"));
	}

	static MenuItem item(Menu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			// Submenus are searched first, but a label match on the item itself still wins;
			// otherwise the first match inside a submenu is returned, or null if there is none.
			MenuItem inside = item instanceof Menu ? item((Menu) item, label) : null;
			if (item.getLabel().equals(label))
				return item;
			if (inside != null)
				return inside;
		}
		return null;
	}

	/** Does what a click on the item does: toggles a checkbox, and hands the event to the listeners. */
	static void click(MenuItem item) {
		if (item instanceof CheckboxMenuItem) {
			CheckboxMenuItem box = (CheckboxMenuItem) item;
			box.setState(!box.getState());
			box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(), box.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		} else {
			item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
		}
	}

	/** Whether the monitor's page shows the text within 5 s. */
	static boolean pageShows(String text) throws Exception {
		for (int i = 0; i < 50; i++) {
			Scanner page = new Scanner(new URL(SystemEnv.getLocalURL(Config.getString("port"))).openStream(), "UTF-8");
			// The \A delimiter makes next return the whole page, and 50 tries 100 ms apart give
			// the 5 s.
			if (page.useDelimiter("\\A").next().contains(text))
				return true;
			page.close();
			Thread.sleep(100);
		}
		return false;
	}

	/** What the stand-in for the desktop was asked to open, within 5 s. */
	static String opened() throws Exception {
		for (int i = 0; i < 50 && opened.length() == 0; i++)
			Thread.sleep(100);
		return new String(Files.readAllBytes(opened.toPath()), "UTF-8").trim();
	}
}
