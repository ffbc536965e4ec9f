// Stand-in for the UPS monitor server, which this project does not hold: it only lets the console
// start, watch, command and stop a monitor. No UPS device is watched.
// Run from the project's root: java stubs/Monitor.java <devices>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Monitor {

	static int devices;
	static boolean testMode = false;
	static List<String> commands = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		devices = Integer.parseInt(args[0]);
		Properties config = new Properties();
		FileInputStream in = new FileInputStream("config.properties");
		config.load(in);
		in.close();
		InetAddress localhost = InetAddress.getByName("localhost");
		final DatagramSocket udp = new DatagramSocket(51222, localhost);

		HttpServer web = HttpServer.create(new InetSocketAddress(localhost, port(config, "port")), 0);
		web.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String page;
				synchronized (commands) {
					page = "<html><body><h1>UPS monitor (stand-in)</h1><p>Devices: " + devices + "</p><p>Test mode: "
							+ (testMode ? "on" : "off") + "</p><p>Commands received: " + commands + "</p></body></html>";
				}
				byte[] body = page.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		web.start();

		// Up last: the console takes a connection to rmiport as the monitor being up.
		final ServerSocket rmi = new ServerSocket(port(config, "rmiport"), 50, localhost);
		new Thread() {
			public void run() {
				while (true) {
					try {
						rmi.accept().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		System.out.println("Monitor: up with " + devices + " devices");

		byte[] buffer = new byte[4096];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			udp.receive(packet);
			String command = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
			System.out.println("Monitor: received " + command);
			synchronized (commands) {
				commands.add(command);
				if (commands.size() > 50)
					commands.remove(0);
			}
			if (command.equals("getProcessorNumber")) {
				reply(udp, String.valueOf(devices));
			} else if (command.startsWith("TEST_MODE#")) {
				testMode = Boolean.parseBoolean(command.substring("TEST_MODE#".length()));
				reply(udp, "Monitor###Test mode " + (testMode ? "on" : "off") + "###INFO");
			}
		}
	}

	static int port(Properties config, String key) {
		return Integer.parseInt(config.getProperty(key).trim());
	}

	static void reply(DatagramSocket udp, String message) throws Exception {
		byte[] data = message.getBytes("UTF-8");
		udp.send(new DatagramPacket(data, data.length, InetAddress.getByName("localhost"), 33654));
	}
}
