// Stand-in for Minecraft's ClientPacketListener: the joined server and its connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
	private final Connection connection;
	private final ServerData serverData;

	public ClientPacketListener(Connection connection, ServerData serverData) {
		this.connection = connection;
		this.serverData = serverData;
	}

	public ServerData getServerData() {
		return this.serverData;
	}

	public Connection getConnection() {
		return this.connection;
	}
}
