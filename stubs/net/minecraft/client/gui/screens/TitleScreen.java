// Stand-in for Minecraft's TitleScreen: Singleplayer, Multiplayer and an inactive friends icon button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class TitleScreen extends Screen {
	private SpriteIconButton friendsButton;

	public TitleScreen() {
		super(Component.literal("Title Screen"));
	}

	@Override
	protected void init() {
		int left = this.width / 2 - 100;
		int top = this.height / 4 + 48;
		// Singleplayer loads a world named New World at once, whereas Minecraft's button opens the
		// world selection screen.
		this.addRenderableWidget(Button.builder(Component.literal("Singleplayer"), button -> this.minecraft.loadWorld("New World"))
				.bounds(left, top, 200, 20).build());
		this.addRenderableWidget(Button.builder(Component.literal("Multiplayer"), button -> this.minecraft.setScreen(new JoinMultiplayerScreen(this)))
				.bounds(left, top + 24, 200, 20).build());
		this.friendsButton = this.addRenderableWidget(new SpriteIconButton(left + 204, top + 24, 20, 20, Component.literal("Social"), button -> {
		}, Identifier.withDefaultNamespace("icon/social")));
		this.friendsButton.active = false;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
