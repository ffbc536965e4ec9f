/*
 * Sends UDP datagrams from an unbound local socket to one host and port fixed at construction, one
 * packet per send holding the whole array.
 */
package cn.com.selberel.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends datagrams to one host and port: one datagram a send.
 */
public class SystemTrayUDPClient {

	private DatagramSocket socket;
	private InetAddress address;
	private int port;

	public SystemTrayUDPClient(String host, int port) throws IOException {
		// The name is resolved once, so an unknown host throws here.
		this.address = InetAddress.getByName(host);
		this.port = port;
		this.socket = new DatagramSocket();
	}

	public void send(byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, address, port));
	}

	public void close() {
		socket.close();
	}
}
