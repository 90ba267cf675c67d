// Stand-in for Minecraft's SpriteIconButton: a button showing an icon instead of its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
	private final Identifier sprite;

	public SpriteIconButton(int x, int y, int width, int height, Component message, OnPress onPress, Identifier sprite) {
		super(x, y, width, height, message, onPress);
		this.sprite = sprite;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Records only the icon, while the real button also draws its background.
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, this.sprite, this.x + (this.width - 16) / 2, this.y + (this.height - 16) / 2, 16, 16);
	}
}
