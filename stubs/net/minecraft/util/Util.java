// Stand-in for Minecraft's Util: the clock and the platform (opening a URI prints it).
package net.minecraft.util;

import java.net.URI;

import net.minecraft.client.main.Main;

public final class Util {
	private Util() {
	}

	public static long getMillis() {
		return System.nanoTime() / 1_000_000L;
	}

	public static OS getPlatform() {
		return OS.LINUX;
	}

	public enum OS {
		LINUX;

		public void openUri(URI uri) {
			Main.print("[Open] " + uri);
		}
	}
}
