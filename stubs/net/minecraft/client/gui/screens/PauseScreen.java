// Stand-in for Minecraft's PauseScreen: Back to Game, Disconnect and an inactive friends icon button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class PauseScreen extends Screen {
	private SpriteIconButton friendsButton;

	public PauseScreen() {
		super(Component.literal("Game Menu"));
	}

	@Override
	protected void init() {
		// Only three widgets are added, far fewer than on the real pause screen.
		int left = this.width / 2 - 102;
		int top = this.height / 4 + 8;
		this.addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> this.minecraft.setScreen(null))
				.bounds(left, top, 204, 20).build());
		this.addRenderableWidget(Button.builder(Component.literal("Disconnect"), button -> this.minecraft.disconnect())
				.bounds(left, top + 48, 204, 20).build());
		this.friendsButton = this.addRenderableWidget(new SpriteIconButton(left + 208, top + 24, 20, 20, Component.literal("Social"), button -> {
		}, Identifier.withDefaultNamespace("icon/social")));
		this.friendsButton.active = false;
	}
}
