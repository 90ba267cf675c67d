// Stand-in for Minecraft's ConnectScreen: joins a server over the stand-in line protocol (client speaks first: HELLO name, server answers WELCOME ...).
package net.minecraft.client.gui.screens;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
	private final Screen parent;
	private final Socket socket = new Socket();

	private ConnectScreen(Screen parent) {
		super(Component.literal("Connecting to the server..."));
		this.parent = parent;
	}

	public static void startConnecting(Screen parent, Minecraft minecraft, ServerData server) {
		ConnectScreen screen = new ConnectScreen(parent);
		minecraft.setScreen(screen);
		Thread thread = new Thread(() -> screen.connect(minecraft, server), "Server Connector");
		thread.setDaemon(true);
		thread.start();
	}

	private void connect(Minecraft minecraft, ServerData server) {
		BufferedReader reader;
		ClientPacketListener listener;
		try {
			// The port is what follows the last colon, else 25565, without the real client's SRV
			// lookup or bracketed IPv6 parsing.
			int colon = server.ip.lastIndexOf(':');
			String host = colon < 0 ? server.ip : server.ip.substring(0, colon);
			int port = colon < 0 ? 25565 : Integer.parseInt(server.ip.substring(colon + 1).trim());
			this.socket.connect(new InetSocketAddress(host, port), 10000);
			this.socket.setSoTimeout(30000);
			this.socket.getOutputStream().write(("HELLO " + minecraft.getUser().getName() + "\n").getBytes(StandardCharsets.UTF_8));
			this.socket.getOutputStream().flush();
			reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8));
			String greeting = reader.readLine();
			if (greeting == null || !greeting.startsWith("WELCOME ")) {
				throw new IOException(greeting == null ? "Connection closed" : "Unexpected answer: " + greeting);
			}
			this.socket.setSoTimeout(0);
			listener = new ClientPacketListener(new Connection(this.socket, server.ip), server);
			minecraft.execute(() -> {
				if (minecraft.screen != this) {
					listener.getConnection().disconnect();
					return;
				}
				minecraft.startPlaying(null, server, listener);
				Main.print("Joined " + server.ip + ": " + greeting);
			});
		} catch (IOException | RuntimeException exception) {
			try {
				this.socket.close();
			} catch (IOException ignored) {
			}
			// A failure prints the reason and reopens the parent, where the real client shows a
			// disconnected screen.
			minecraft.execute(() -> {
				Main.print("Connection failed: " + (exception.getMessage() == null ? exception : exception.getMessage()));
				if (minecraft.screen == this) {
					minecraft.setScreen(this.parent);
				}
			});
			return;
		}
		try {
			for (String line = reader.readLine(); line != null && !line.equals("BYE"); line = reader.readLine()) {
			}
		} catch (IOException ignored) {
		}
		minecraft.execute(() -> {
			if (minecraft.getConnection() == listener) {
				Main.print("Disconnected from " + server.ip);
				minecraft.disconnect();
			}
		});
	}

	@Override
	public void onClose() {
		try {
			this.socket.close();
		} catch (IOException ignored) {
		}
		this.minecraft.setScreen(this.parent);
	}
}
