// Stand-in for Minecraft's KeyboardHandler: the clipboard is printed.
package net.minecraft.client;

import net.minecraft.client.main.Main;

public class KeyboardHandler {
	public void setClipboard(String text) {
		Main.print("[Clipboard] " + text);
	}
}
