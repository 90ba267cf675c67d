// Stand-in for Minecraft's LocalPlayer: system chat messages are printed.
package net.minecraft.client.player;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
	public void sendSystemMessage(Component message) {
		Main.print("[Chat] " + message.getString());
	}
}
