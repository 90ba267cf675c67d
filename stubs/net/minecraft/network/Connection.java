// Stand-in for Minecraft's Connection: a socket speaking the stand-in line protocol.
package net.minecraft.network;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Connection {
	private final Socket socket;
	private final String address;

	public Connection(Socket socket, String address) {
		this.socket = socket;
		this.address = address;
	}

	public String getLoggableAddress(boolean logIps) {
		// Ignores logIps, which Minecraft honours.
		return this.address;
	}

	// Says BYE, then closes the connection
	public void disconnect() {
		try (this.socket) {
			this.socket.getOutputStream().write("BYE\n".getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {
		}
	}
}
