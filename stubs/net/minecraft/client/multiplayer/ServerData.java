// Stand-in for Minecraft's ServerData: a server list entry.
package net.minecraft.client.multiplayer;

public class ServerData {
	public String name;
	public String ip;

	/**
	 * The type argument is ignored here; Minecraft's ServerData keeps it.
	 */
	public ServerData(String name, String ip, Type type) {
		this.name = name;
		this.ip = ip;
	}

	public void copyNameIconFrom(ServerData other) {
		this.name = other.name;
	}

	public void copyFrom(ServerData other) {
		this.name = other.name;
		this.ip = other.ip;
	}

	public enum Type {
		LAN,
		OTHER
	}
}
