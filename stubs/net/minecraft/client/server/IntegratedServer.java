// Stand-in for Minecraft's IntegratedServer: a singleplayer world that, once published to LAN, greets players over the stand-in line protocol.
package net.minecraft.client.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.GameType;

public class IntegratedServer {
	private final String worldName;
	private final String hostName;
	private final List<Socket> connections = new CopyOnWriteArrayList<>();
	private volatile ServerSocket lanSocket;

	public IntegratedServer(String worldName, String hostName) {
		this.worldName = worldName;
		this.hostName = hostName;
	}

	public String getWorldName() {
		return this.worldName;
	}

	public int getPort() {
		return this.lanSocket == null ? -1 : this.lanSocket.getLocalPort();
	}

	/**
	 * gameMode and allowCommands are ignored in this stub, whereas Minecraft's publishServer
	 * applies them to the world and its players.
	 */
	public boolean publishServer(GameType gameMode, boolean allowCommands, int port) {
		try {
			this.lanSocket = new ServerSocket(port);
		} catch (IOException exception) {
			return false;
		}
		daemon("LAN server", () -> {
			try {
				while (true) {
					Socket socket = this.lanSocket.accept();
					daemon("LAN connection", () -> this.greet(socket));
				}
			} catch (IOException closed) {
			}
		});
		Main.print("Local game hosted on port " + port);
		return true;
	}

	private void greet(Socket socket) {
		this.connections.add(socket);
		try (socket) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String hello = reader.readLine();
			if (hello == null || !hello.startsWith("HELLO ")) {
				return;
			}
			String player = hello.substring(6).trim();
			socket.getOutputStream().write(("WELCOME " + player + " to " + this.worldName + " hosted by " + this.hostName + "\n").getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
			Main.print(player + " joined the game");
			for (String line = reader.readLine(); line != null && !line.equals("BYE"); line = reader.readLine()) {
			}
			Main.print(player + " left the game");
		} catch (IOException ignored) {
		} finally {
			this.connections.remove(socket);
		}
	}

	// Closes the LAN port and says BYE to every connection before it closes it
	public void halt() {
		try {
			if (this.lanSocket != null) {
				this.lanSocket.close();
			}
		} catch (IOException ignored) {
		}
		for (Socket socket : this.connections) {
			try (socket) {
				socket.getOutputStream().write("BYE\n".getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		}
	}

	private static void daemon(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}
}
