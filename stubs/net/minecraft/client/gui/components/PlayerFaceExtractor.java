// Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face from a skin.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
	private PlayerFaceExtractor() {
	}

	public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
		graphics.face(skin.body().texturePath(), x, y, size);
	}
}
