/*
 * Sends text as UTF-8 datagrams to a host; setPort must come before the first send, which creates
 * the client and fixes the port for all later sends.
 */
package cn.com.voltronicpower.communicate;

import cn.com.selberel.socket.SystemTrayUDPClient;

import java.io.IOException;

/**
 * Sends text commands to a host, the port given as text.
 */
public class UdpClient {

	private String host;
	private int port;
	private SystemTrayUDPClient client;

	public UdpClient(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = Integer.parseInt(port.trim());
	}

	public void send(String message) throws IOException {
		if (client == null)
			client = new SystemTrayUDPClient(host, port);
		client.send(message.getBytes("UTF-8"));
	}

	public void disconnect() {
		if (client != null)
			client.close();
	}
}
