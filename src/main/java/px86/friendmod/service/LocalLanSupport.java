/*
 * Makes sure the integrated server is on LAN and returns its port, reusing a port it already has
 * or else picking a free one and publishing with the player's current game mode.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.net.ServerSocket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

import px86.friendmod.compat.MinecraftCompat;

final class LocalLanSupport {
	private LocalLanSupport() {
	}

	static int ensureLanOpen(Minecraft client, IntegratedServer integratedServer) throws IOException {
		int currentPort = integratedServer.getPort();
		// A positive port means the world is already published, so it is returned and not
		// published again.
		if (currentPort > 0) {
			return currentPort;
		}

		int lanPort = findAvailablePort();
		GameType gameMode = client.gameMode != null ? client.gameMode.getPlayerMode() : GameType.SURVIVAL;
		boolean opened = MinecraftCompat.publishLan(integratedServer, gameMode, lanPort);
		if (!opened) {
			throw new IOException("Minecraft refused to publish the world to LAN");
		}
		return lanPort;
	}

	private static int findAvailablePort() throws IOException {
		// Port 0 lets the OS choose a free port; the socket closes on return so the LAN server can
		// bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
