/*
 * Copies raw bytes over TCP between a relay server and a local Minecraft endpoint. Each side opens
 * a relay socket and first sends a one-line JSON handshake with its role and token. The host side
 * waits for the first byte from the relay before it dials the local LAN port, so the local
 * connection opens only once a guest sends data. The guest side listens on a loopback port for the
 * game client and dials the relay only after that client connects. Each side then runs two daemon
 * BridgeWorker threads, one per direction, and closes its sockets once both have ended.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

final class RelayStreamBridge {
	/**
	 * How long the guest listener waits for the game client; on timeout accept throws and the
	 * bridge closes itself.
	 */
	private static final int GUEST_ACCEPT_TIMEOUT_MILLIS = 30000;

	private RelayStreamBridge() {
	}

	static RunningBridge startHostBridge(String relayHost, int relayPort, String relayToken, int lanPort) throws IOException {
		Socket relaySocket = connectRelaySocket(relayHost, relayPort, "host", relayToken);
		return new RunningBridge(relaySocket, lanPort);
	}

	static GuestBridge startGuestBridge(String relayHost, int relayPort, String relayToken) throws IOException {
		// Backlog of 1 on the loopback address: one local client is expected, from this machine
		// only.
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		serverSocket.setSoTimeout(GUEST_ACCEPT_TIMEOUT_MILLIS);
		GuestBridge bridge = new GuestBridge(serverSocket, relayHost, relayPort, relayToken);
		bridge.start();
		return bridge;
	}

	private static Socket connectRelaySocket(String relayHost, int relayPort, String role, String relayToken) throws IOException {
		Socket relaySocket = new Socket(relayHost, relayPort);
		try {
			OutputStream outputStream = relaySocket.getOutputStream();
			// The handshake is a JSON object ended by a newline, e.g.
			// {"role":"host","token":"abc"} followed by \n.
			String handshake = "{\"role\":\"" + escapeJson(role) + "\",\"token\":\"" + escapeJson(relayToken) + "\"}\n";
			outputStream.write(handshake.getBytes(StandardCharsets.UTF_8));
			outputStream.flush();
		} catch (IOException exception) {
			// The socket is closed before rethrowing, so a failed handshake leaves no connection
			// open.
			closeQuietly(relaySocket);
			throw exception;
		}
		return relaySocket;
	}

	private static String escapeJson(String value) {
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void closeQuietly(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private record BridgeWorker(String threadName, InputStream inputStream, OutputStream outputStream) implements Runnable {
		private Thread start() {
			Thread thread = new Thread(this, threadName);
			thread.setDaemon(true);
			thread.start();
			return thread;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				while (true) {
					// A read of -1 means end of stream, which ends this direction normally.
					int bytesRead = inputStream.read(buffer);
					if (bytesRead < 0) {
						return;
					}
					outputStream.write(buffer, 0, bytesRead);
					// Flushing after each chunk keeps game packets from waiting in a buffer.
					outputStream.flush();
				}
			} catch (IOException ignored) {
			} finally {
				// Closing the socket this direction writes to ends the other direction too, so a closed side is passed on
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	static final class RunningBridge {
		private final Socket relaySocket;
		private final int lanPort;
		private volatile Socket localSocket;
		private volatile Thread relayToLocal;
		private volatile Thread localToRelay;

		private RunningBridge(Socket relaySocket, int lanPort) {
			this.relaySocket = relaySocket;
			this.lanPort = lanPort;
		}

		void await() {
			Socket currentLocalSocket = null;
			try {
				InputStream relayInput = relaySocket.getInputStream();
				// Blocks until the relay forwards the first byte from a guest; -1 means the relay
				// closed first, and no local connection is opened.
				int firstByte = relayInput.read();
				if (firstByte < 0) {
					return;
				}

				currentLocalSocket = new Socket("127.0.0.1", lanPort);
				localSocket = currentLocalSocket;
				OutputStream localOutput = currentLocalSocket.getOutputStream();
				// The byte already taken from the relay must reach the LAN server first, or the
				// stream would be missing its start.
				localOutput.write(firstByte);
				localOutput.flush();

				relayToLocal = new BridgeWorker(
					"friendmod-host-relay-to-local",
					relayInput,
					localOutput
				).start();
				localToRelay = new BridgeWorker(
					"friendmod-host-local-to-relay",
					currentLocalSocket.getInputStream(),
					relaySocket.getOutputStream()
				).start();
				// Both workers are joined so await returns only after both directions end; the
				// finally block then closes both sockets, even when one side failed.
				relayToLocal.join();
				localToRelay.join();
			} catch (IOException ignored) {
			} catch (InterruptedException interruptedException) {
				Thread.currentThread().interrupt();
			} finally {
				close();
			}
		}

		void close() {
			closeQuietly(localSocket);
			closeQuietly(relaySocket);
		}
	}

	static final class GuestBridge implements Runnable {
		private final ServerSocket serverSocket;
		private final String relayHost;
		private final int relayPort;
		private final String relayToken;
		private volatile Socket localSocket;
		private volatile Socket relaySocket;
		private volatile Thread relayToLocal;
		private volatile Thread localToRelay;
		private volatile Thread workerThread;

		private GuestBridge(ServerSocket serverSocket, String relayHost, int relayPort, String relayToken) {
			this.serverSocket = serverSocket;
			this.relayHost = relayHost;
			this.relayPort = relayPort;
			this.relayToken = relayToken;
		}

		private void start() {
			this.workerThread = new Thread(this, "friendmod-guest-bridge");
			this.workerThread.setDaemon(true);
			this.workerThread.start();
		}

		int localPort() {
			return this.serverSocket.getLocalPort();
		}

		@Override
		public void run() {
			try {
				// Blocks up to GUEST_ACCEPT_TIMEOUT_MILLIS for the game client; the relay is
				// dialed only after a client connects.
				localSocket = this.serverSocket.accept();
				relaySocket = connectRelaySocket(relayHost, relayPort, "guest", relayToken);
				relayToLocal = new BridgeWorker(
					"friendmod-guest-relay-to-local",
					relaySocket.getInputStream(),
					localSocket.getOutputStream()
				).start();
				localToRelay = new BridgeWorker(
					"friendmod-guest-local-to-relay",
					localSocket.getInputStream(),
					relaySocket.getOutputStream()
				).start();
				relayToLocal.join();
				localToRelay.join();
			} catch (SocketTimeoutException ignored) {
			} catch (IOException ignored) {
			} catch (InterruptedException interruptedException) {
				Thread.currentThread().interrupt();
			} finally {
				close();
			}
		}

		/**
		 * Closing the server socket as well unblocks a pending accept, which ends run.
		 */
		void close() {
			closeQuietly(localSocket);
			closeQuietly(relaySocket);
			try {
				this.serverSocket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
