/*
 * Receives UDP datagrams on localhost port 33654 in a daemon thread and routes each to the tray:
 * CONSOLE_EXIT ends the JVM, all digits set the device count, text with ### becomes a message, and
 * anything else is dropped.
 */
package cn.com.selberel.socket;

import cn.com.selberel.console.UpsTray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The console's listener on UDP 33654: the monitor's device count and messages, and the console's
 * own exit.
 */
public class SystemTrayUDPServer extends Thread {

	private DatagramSocket socket;
	private UpsTray tray;

	public SystemTrayUDPServer(UpsTray tray) throws IOException {
		super("SystemTrayUDPServer");
		this.tray = tray;
		this.socket = new DatagramSocket(33654, InetAddress.getByName("localhost"));
		setDaemon(true);
	}

	public void run() {
		byte[] buffer = new byte[4096];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// Only getLength bytes are decoded, since the reused buffer may still hold the
				// tail of a longer earlier datagram.
				String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
				if (message.equals("CONSOLE_EXIT")) {
					System.exit(0);
				} else if (message.matches("\\d+")) {
					tray.refreshMonitorNumber(Integer.parseInt(message));
				} else if (message.contains("###")) {
					tray.displayMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
