// Stand-in for Minecraft's ServerSelectionList: the rows of the multiplayer screen; clicking a row joins that server.
package net.minecraft.client.gui.screens.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

public class ServerSelectionList extends AbstractWidget {
	private final JoinMultiplayerScreen screen;
	private final Minecraft minecraft;
	private final int itemHeight;
	private final List<OnlineServerEntry> entries = new ArrayList<>();

	public ServerSelectionList(JoinMultiplayerScreen screen, Minecraft minecraft, int width, int height, int y, int itemHeight) {
		super(0, y, width, height, Component.literal("Servers"));
		this.screen = screen;
		this.minecraft = minecraft;
		this.itemHeight = itemHeight;
	}

	public void updateOnlineServers(ServerList servers) {
		this.entries.clear();
		for (int index = 0; index < servers.size(); index++) {
			ServerData server = servers.get(index);
			// One click on a row joins its server at once, because rows are Buttons reached
			// through Screen.allWidgets. In Minecraft a click selects the row and a double click
			// joins.
			this.entries.add(new OnlineServerEntry(this.width / 2 - 150, this.y + 2 + index * this.itemHeight, this.itemHeight - 4, server,
					button -> this.screen.join(server)));
		}
	}

	@Override
	public List<OnlineServerEntry> children() {
		return List.copyOf(this.entries);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		return false;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		if (this.entries.isEmpty()) {
			graphics.centeredText(this.minecraft.font, Component.literal("No servers"), this.width / 2, this.y + 8, 0xFFA0A0A0);
		}
		for (OnlineServerEntry entry : List.copyOf(this.entries)) {
			entry.extractRenderState(graphics, mouseX, mouseY, delta);
		}
	}

	public static class OnlineServerEntry extends Button {
		private final ServerData server;

		OnlineServerEntry(int x, int y, int height, ServerData server, OnPress onPress) {
			super(x, y, 300, height, Component.literal(server.name), onPress);
			this.server = server;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
			graphics.text(Minecraft.getInstance().font, this.server.name, this.x + 35, this.y + 2, 0xFFFFFFFF);
			graphics.text(Minecraft.getInstance().font, this.server.ip, this.x + 35, this.y + 14, 0xFF808080);
		}

		@Override
		public String toString() {
			return super.toString() + " address " + this.server.ip;
		}
	}
}
