package cn.com.selberel.cmd;

import cn.com.voltronicpower.configure.Config;
import cn.com.voltronicpower.constants.MyConstants;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The monitor's state, and starting and stopping it, as an app (the daemon setting) or as a
 * Windows service. Status codes are a Windows service's: 4 running, 1 stopped, 1060 no such
 * service.
 */
public class Cmd {

	private static final Logger logger = Logger.getLogger(Cmd.class);

	private static Process daemon;

	/** 4 when the monitor answers on rmiport, else 1. */
	public static int rmiportstatus() {
		return portstatus(Config.getString("rmiport"));
	}

	/** 4 when the web monitor answers on port, else 1. */
	public static int serverstatusinapprun() {
		return portstatus(Config.getString("port"));
	}

	/**
	 * Any failure reads as stopped (1), a missing or non-numeric port setting included. The socket
	 * is closed on every path, so repeated checks leave no socket open.
	 */
	private static int portstatus(String port) {
		Socket socket = new Socket();
		try {
			// Waits at most 1000 ms for the connection.
			socket.connect(new InetSocketAddress("localhost", Integer.parseInt(port.trim())), 1000);
			return 4;
		} catch (Exception e) {
			return 1;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The service's STATE from sc query; 1060 when there is no such service or sc cannot run. */
	public static int serverstatus() {
		try {
			// A line such as "STATE : 4 RUNNING" gives 4. Output with no STATE line, as for an
			// unknown service, gives 1060.
			Matcher state = Pattern.compile("STATE\\s*:\\s*(\\d+)").matcher(sc("query", MyConstants.SERVER_NAME));
			return state.find() ? Integer.parseInt(state.group(1)) : 1060;
		} catch (IOException e) {
			return 1060;
		}
	}

	/**
	 * Does nothing off Windows. sc takes "binPath=" and its value as two separate arguments.
	 */
	public static void registerService() {
		if (MyConstants.IS_OS_WINDOWS)
			service("create", MyConstants.SERVER_NAME, "binPath=", Config.getString("daemon").trim(), "start=", "auto");
	}

	public static void startService() {
		service("start", MyConstants.SERVER_NAME);
	}

	public static void stopService() {
		service("stop", MyConstants.SERVER_NAME);
	}

	/**
	 * A failure to run sc is logged, never thrown.
	 */
	private static void service(String... args) {
		try {
			logger.info(sc(args));
		} catch (IOException e) {
			logger.error("sc " + args[0] + " failed", e);
		}
	}

	/** Runs the daemon command as a child process, unless the monitor is already up. */
	public static synchronized void startDaemon() {
		// Skipped when rmiport already answers, so a second start never launches a second monitor.
		if (rmiportstatus() == 4)
			return;
		try {
			// Split on whitespace with no quoting, so no argument can hold a space.
			String[] command = Config.getString("daemon").trim().split("\\s+");
			// Runs in the same working directory that Config reads its file from. The child's
			// output goes to the console's own.
			daemon = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir"))).inheritIO().start();
		} catch (IOException e) {
			logger.error("cannot start the monitor", e);
		}
	}

	/** Ends the monitor that startDaemon started, if any. */
	public static synchronized void stopDaemon() {
		// Only a monitor that this JVM started is ended; the service and other processes are left
		// alone.
		if (daemon != null) {
			daemon.destroy();
			daemon = null;
		}
	}

	/** Runs sc with the arguments and returns what it printed. */
	private static String sc(String... args) throws IOException {
		// Copied because the list from Arrays.asList is fixed-size, and add(0, ...) on it would
		// throw.
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		command.add(0, "sc");
		// Error output is merged, so sc's error text is returned too.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// "\A" makes the whole output one token; no output at all gives "".
		Scanner output = new Scanner(process.getInputStream()).useDelimiter("\\A");
		try {
			return output.hasNext() ? output.next() : "";
		} finally {
			output.close();
		}
	}
}
