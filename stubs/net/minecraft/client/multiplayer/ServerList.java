// Stand-in for Minecraft's ServerList: the saved servers (kept by the console host instead of servers.dat).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ServerList {
	private final Minecraft minecraft;
	private final List<ServerData> serverList = new ArrayList<>();
	private final List<ServerData> hiddenServerList = new ArrayList<>();

	public ServerList(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void load() {
		this.serverList.clear();
		this.serverList.addAll(this.minecraft.savedServers);
	}

	public int size() {
		return this.serverList.size();
	}

	public ServerData get(int index) {
		return this.serverList.get(index);
	}

	public void add(ServerData server, boolean hidden) {
		(hidden ? this.hiddenServerList : this.serverList).add(server);
	}
}
