// Stand-in for Minecraft's ClientLevel: only its presence matters (the player is in a world).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
