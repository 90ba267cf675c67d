/*
 * Wraps three Minecraft client calls: setting the open screen, reading it, and publishing the
 * integrated server to LAN on a given port and game mode with commands off, returning the server's
 * success flag.
 */
package px86.friendmod.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

public final class MinecraftCompat {
	private MinecraftCompat() {
	}

	public static void setScreen(Minecraft client, Screen screen) {
		client.setScreen(screen);
	}

	public static Screen screen(Minecraft client) {
		return client.screen;
	}

	public static boolean publishLan(IntegratedServer server, GameType gameMode, int port) {
		return server.publishServer(gameMode, false, port);
	}
}
