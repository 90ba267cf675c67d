// Stand-in for Minecraft's JoinMultiplayerScreen: the saved servers in a ServerSelectionList; implements the mod's MultiplayerScreenAccessor as Mixin would.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import px86.friendmod.mixin.MultiplayerScreenAccessor;

public class JoinMultiplayerScreen extends Screen implements MultiplayerScreenAccessor {
	private final Screen parent;
	private ServerList servers;
	private ServerSelectionList serverSelectionList;

	public JoinMultiplayerScreen(Screen parent) {
		super(Component.literal("Play Multiplayer"));
		this.parent = parent;
	}

	/**
	 * Only the list and Back are added. Minecraft's screen also has Join, Direct Connection, Add,
	 * Edit, Delete and Refresh buttons.
	 */
	@Override
	protected void init() {
		this.servers = new ServerList(this.minecraft);
		this.servers.load();
		this.serverSelectionList = this.addRenderableWidget(new ServerSelectionList(this, this.minecraft, this.width, this.height - 96, 32, 36));
		this.serverSelectionList.updateOnlineServers(this.servers);
		this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
				.bounds(this.width / 2 - 75, this.height - 28, 150, 20).build());
	}

	public ServerList getServers() {
		return this.servers;
	}

	public void join(ServerData server) {
		ConnectScreen.startConnecting(this, this.minecraft, server);
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(this.parent);
	}

	@Override
	public ServerSelectionList friendmod$getServerListWidget() {
		return this.serverSelectionList;
	}
}
