/*
 * Collects a join code of up to six characters and passes it to the world session controller's
 * join flow. The controller reports progress through updateStatus, and the status line below the
 * buttons shows the latest report. The field's text goes to the controller exactly as typed, and
 * only the length limit applies.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;

/**
 * Minimal screen for joining a friend using a short code.
 */
public final class JoinCodeScreen extends Screen {

	private final Screen parent;

	private EditBox joinCodeField;
	/**
	 * Replaced by each status report from the join flow.
	 */
	private String statusMessage = "Enter a join code.";

	/**
	 * Creates the join screen.
	 *
	 * @param parent previous screen
	 */
	public JoinCodeScreen(Screen parent) {
		super(Component.literal("Join by Code"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The widgets form a 200 px column centred horizontally, starting 32 px above the vertical
		// centre.
		int panelLeft = this.width / 2 - 100;
		int panelTop = this.height / 2 - 32;

		this.joinCodeField = this.addRenderableWidget(new EditBox(this.font, panelLeft, panelTop, 200, 20, Component.literal("Join code")));
		// Six characters, matching the code length stated in the hint line.
		this.joinCodeField.setMaxLength(6);
		// The suggestion is grey hint text drawn in the field; it is not part of getValue.
		this.joinCodeField.setSuggestion("ABC123");
		this.setInitialFocus(this.joinCodeField);

		// The field value is read when the button is clicked, not when the screen is built.
		this.addRenderableWidget(Button.builder(Component.literal("Join"), button -> FriendModServices.worldSessionController().beginJoinFlow(this.minecraft, this.joinCodeField.getValue(), this::updateStatus))
				.bounds(panelLeft, panelTop + 30, 200, 20)
				.build());

		this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
				.bounds(panelLeft, panelTop + 56, 200, 20)
				.build());
	}

	/**
	 * Returns to the parent screen.
	 */
	@Override
	public void onClose() {
		if (this.minecraft != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(context);
		super.extractRenderState(context, mouseX, mouseY, delta);

		context.pose().pushMatrix();
		context.pose().scale(1.35f, 1.35f);
		// Under the 1.35 scale, width / 2.7 is the screen centre divided by 1.35, and the y value
		// is 68 px above centre, likewise divided.
		context.centeredText(this.font, this.title, Math.round(this.width / 2.7f), Math.round(((this.height / 2) - 68) / 1.35f), 0xFFFFFFFF);
		context.pose().popMatrix();
		context.centeredText(this.font, Component.literal("Enter a 6-character code from a friend"), this.width / 2, this.height / 2 - 46, 0xFFA0A0A0);
		// Drawn 84 px below centre, under the Back button, which spans +24 to +44.
		context.centeredText(this.font, Component.literal(this.statusMessage), this.width / 2, this.height / 2 + 84, 0xFFFFFFFF);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private void updateStatus(String status) {
		// The status is only stored here; the next render pass displays it.
		this.statusMessage = status;
	}
}
