// Stand-in for the FriendMod backend (the real one can't be had): the TCP relay. Each connection sends one line
// {"role":"host"|"guest","token":"..."}; host tunnels wait in their session's queue, a guest takes the oldest.
package stub.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class Relay {
	private static final int GUEST_WAIT_SECONDS = 10;
	private final FriendModBackend backend;
	private final ServerSocket server;
	private final Thread acceptor;

	Relay(FriendModBackend backend, int port) throws IOException {
		this.backend = backend;
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.acceptor = daemon("relay-accept", this::acceptLoop);
	}

	int port() {
		return server.getLocalPort();
	}

	/** Also waits for the accept thread: on JDK 17 an accept under way can still take a connection after close. */
	void close() {
		try {
			server.close();
			acceptor.join();
		} catch (IOException ignored) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		while (true) {
			try {
				Socket socket = server.accept();
				daemon("relay-connection", () -> serve(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			JsonObject handshake = JsonParser.parseString(readLine(socket.getInputStream())).getAsJsonObject();
			String role = handshake.get("role").getAsString();
			FriendModBackend.Session session = backend.claim(role, handshake.get("token").getAsString(), socket);
			if (session == null) {
				closeQuietly(socket);
			} else if (role.equals("guest")) {
				Socket host = session.tunnels.poll(GUEST_WAIT_SECONDS, TimeUnit.SECONDS);
				if (host == null) {
					closeQuietly(socket);
					return;
				}
				daemon("relay-guest-to-host", () -> copy(socket, host));
				copy(host, socket);
			}
			// A host connection now waits in its session's queue, untouched until a guest takes it
		} catch (Exception e) {
			closeQuietly(socket);
		}
	}

	/** Reads up to the first newline, byte by byte, so nothing after the handshake is consumed. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0) {
				throw new IOException("Connection ended before the handshake line");
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** Copies until either side ends, then closes both. */
	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
		closeQuietly(from);
		closeQuietly(to);
	}

	static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private static Thread daemon(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
