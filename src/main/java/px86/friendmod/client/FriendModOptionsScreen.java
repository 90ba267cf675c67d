/*
 * Offers two toggle buttons for local FriendMod preferences, one for showing friend servers and
 * one for showing featured servers, plus a Back button. Each toggle asks the shared social manager
 * to flip its setting and then relabels itself from the manager. This keeps the label tied to the
 * manager's state rather than to any flag held here.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

/**
 * Small in-game options panel for local FriendMod preferences.
 */
public final class FriendModOptionsScreen extends Screen {

	private final Screen parent;
	/**
	 * Looked up once, when the screen is constructed.
	 */
	private final SocialManager socialManager = FriendModServices.socialManager();

	/**
	 * Creates the options screen.
	 *
	 * @param parent screen to return to when the panel closes
	 */
	public FriendModOptionsScreen(Screen parent) {
		super(Component.literal("Options"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		super.init();
		this.rebuildButtons();
	}

	private void rebuildButtons() {
		// Clearing first keeps a re-init after a resize from stacking duplicate buttons.
		this.clearWidgets();

		// The buttons form a 220 px column centred horizontally, 110 px each side of the middle.
		int panelLeft = this.width / 2 - 110;
		int panelTop = this.height / 2 - 36;

		this.addRenderableWidget(Button.builder(this.socialManager.friendServerVisibilityButtonLabel(), button -> {
			this.socialManager.toggleShowFriendServers();
			button.setMessage(this.socialManager.friendServerVisibilityButtonLabel());
		}).bounds(panelLeft, panelTop, 220, 20).build());

		this.addRenderableWidget(Button.builder(this.socialManager.featuredServerVisibilityButtonLabel(), button -> {
			this.socialManager.toggleShowFeaturedServers();
			button.setMessage(this.socialManager.featuredServerVisibilityButtonLabel());
		}).bounds(panelLeft, panelTop + 26, 220, 20).build());

		// The 34 px step, against 26 between the toggles, leaves a visible gap above Back.
		this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
				.bounds(panelLeft, panelTop + 60, 220, 20)
				.build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(context);
		// The title is drawn after the widgets under a 1.25 scale. width / 2.5 is the screen
		// centre divided by 1.25, and the y value is 68 px above centre, likewise divided.
		super.extractRenderState(context, mouseX, mouseY, delta);
		context.pose().pushMatrix();
		context.pose().scale(1.25f, 1.25f);
		context.centeredText(this.font, this.title, Math.round(this.width / 2.5f), Math.round(((this.height / 2) - 68) / 1.25f), 0xFFFFFFFF);
		context.pose().popMatrix();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Returns to the parent screen.
	 */
	@Override
	public void onClose() {
		// Without a parent or client, the call does nothing and the screen stays open.
		if (this.minecraft != null && this.parent != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}
}
