/*
 * Lets the player send a friend request by name and accept or reject up to six incoming requests,
 * through asynchronous social manager calls. Each completion is passed back to the client thread
 * with minecraft.execute before it touches screen fields. A failure only sets the status line via
 * formatError. A successful send or answer calls reloadRequests, which replaces the list and calls
 * rebuildWidgets. That rebuild keeps the name field's text, cursor and focus across clearWidgets,
 * so a refresh does not erase typing in progress.
 */
package px86.friendmod.client;

import java.util.List;
import java.util.concurrent.CompletionException;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

/**
 * Lightweight screen for sending requests and answering incoming invites.
 */
public final class FriendRequestsScreen extends Screen {

	private final Screen parent;
	private final SocialManager socialManager = FriendModServices.socialManager();

	private EditBox friendNameField;
	/**
	 * Holds the requests from the last successful reload. It is empty until then, so the "No
	 * pending requests." hint also shows while loading.
	 */
	private List<BackendClient.FriendRequestResult> friendRequests = List.of();
	/**
	 * Carries the typed name across rebuilds, because the field widget is recreated each time.
	 */
	private String pendingFriendName = "";
	private String statusMessage = "Loading requests...";

	/**
	 * Creates the request screen.
	 *
	 * @param parent parent screen
	 */
	public FriendRequestsScreen(Screen parent) {
		super(Component.literal("Add Friends"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		super.init();
		// The widgets are built first so the name field exists. The reload callback rebuilds them
		// again once requests arrive.
		this.rebuildWidgets();
		this.reloadRequests();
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
		if (this.minecraft != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(context);
		super.extractRenderState(context, mouseX, mouseY, delta);

		int left = 16;
		int top = 40;
		context.pose().pushMatrix();
		context.pose().scale(1.25f, 1.25f);
		// Under the 1.25 scale, (13, 31) lands at about (16, 39) on screen, aligned with the 16 px
		// left margin.
		context.text(this.font, this.title, 13, 31, 0xFFFFFFFF);
		context.pose().popMatrix();
		context.text(this.font, Component.literal("Send a request"), left, top + 34, 0xFFFFD966);
		context.text(this.font, Component.literal("Pending requests"), left, top + 96, 0xFFFFD966);

		if (!this.statusMessage.isBlank()) {
			context.text(this.font, Component.literal(this.statusMessage), left, this.height - 18, 0xFFFFFFFF);
		}

		if (this.friendRequests.isEmpty()) {
			context.text(this.font, Component.literal("No pending requests."), left, top + 122, 0xFFA0A0A0);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent keyInput) {
		int keyCode = keyInput.key();
		// Enter sends only while the name field has focus; otherwise the default key handling
		// runs.
		if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && this.friendNameField != null && this.friendNameField.isFocused()) {
			this.sendFriendRequest();
			return true;
		}
		return super.keyPressed(keyInput);
	}

	/**
	 * Rebuilds widgets after friend-request state changes.
	 */
	protected void rebuildWidgets() {
		// Focus and cursor are captured before clearWidgets, because the old field is discarded.
		boolean inputFocused = this.friendNameField != null && this.friendNameField.isFocused();
		int cursor = this.friendNameField != null ? this.friendNameField.getCursorPosition() : 0;

		if (this.friendNameField != null) {
			this.pendingFriendName = this.friendNameField.getValue();
		}

		this.clearWidgets();

		int left = 16;
		int top = 40;

		this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
				.bounds(left, 10, 70, 20)
				.build());

		this.friendNameField = this.addRenderableWidget(new EditBox(this.font, left, top + 54, 180, 20, Component.literal("Friend name")));
		this.friendNameField.setMaxLength(16);
		this.friendNameField.setValue(this.pendingFriendName);
		// The restored cursor is clamped to the saved text: cursor 8 with "Bob" becomes 3.
		this.friendNameField.moveCursorTo(Math.min(cursor, this.pendingFriendName.length()), false);

		this.addRenderableWidget(Button.builder(Component.literal("Send Request"), button -> this.sendFriendRequest())
				.bounds(left + 186, top + 54, 110, 20)
				.build());

		// Only the first six requests get rows, 24 px apart from top + 122. Later ones get buttons
		// once earlier ones are answered and the list reloads.
		for (int index = 0; index < Math.min(this.friendRequests.size(), 6); index++) {
			BackendClient.FriendRequestResult request = this.friendRequests.get(index);
			int rowY = top + 122 + index * 24;

			// Each lambda captures its own request, so the button answers that request id even
			// after the list is replaced.
			this.addRenderableWidget(Button.builder(Component.literal("Accept " + request.fromPlayerName()), button -> this.respondToRequest(request.requestId(), true))
					.bounds(left, rowY, 160, 20)
					.build());
			this.addRenderableWidget(Button.builder(Component.literal("Reject"), button -> this.respondToRequest(request.requestId(), false))
					.bounds(left + 166, rowY, 70, 20)
					.build());
		}

		if (inputFocused) {
			this.setFocused(this.friendNameField);
		}
	}

	private void reloadRequests() {
		// minecraft is null until the screen has been initialised, and the callbacks below need
		// it.
		if (this.minecraft == null) {
			return;
		}

		this.statusMessage = "Refreshing requests...";
		// whenComplete may run on whichever thread completes the future, so the work is queued
		// onto the client thread.
		this.socialManager.getFriendRequests(this.minecraft).whenComplete((requests, throwable) -> this.minecraft.execute(() -> {
			if (throwable != null) {
				this.statusMessage = formatError("refresh requests", throwable);
				return;
			}

			// Only success replaces the list and rebuilds; after a failure the old list and
			// buttons stay.
			this.friendRequests = requests;
			this.statusMessage = "";
			this.rebuildWidgets();
		}));
	}

	private void sendFriendRequest() {
		if (this.minecraft == null || this.friendNameField == null) {
			return;
		}

		String friendName = this.friendNameField.getValue().trim();
		// The name is trimmed, and a blank one is rejected here without calling the manager.
		if (friendName.isBlank()) {
			this.statusMessage = "Enter a friend name first.";
			return;
		}

		this.socialManager.sendFriendRequest(this.minecraft, friendName).whenComplete((ignored, throwable) -> this.minecraft.execute(() -> {
			if (throwable != null) {
				this.statusMessage = formatError("send friend request", throwable);
				return;
			}

			// Both the saved name and the field are cleared, so the rebuild after the reload
			// starts empty.
			this.pendingFriendName = "";
			this.friendNameField.setValue("");
			this.statusMessage = "Friend request sent to " + friendName + ".";
			this.reloadRequests();
		}));
	}

	private void respondToRequest(String requestId, boolean accept) {
		if (this.minecraft == null) {
			return;
		}

		this.socialManager.respondToFriendRequest(this.minecraft, requestId, accept).whenComplete((ignored, throwable) -> this.minecraft.execute(() -> {
			if (throwable != null) {
				this.statusMessage = formatError(accept ? "accept request" : "reject request", throwable);
				return;
			}

			this.statusMessage = accept ? "Friend request accepted." : "Friend request rejected.";
			this.reloadRequests();
		}));
	}

	private static String formatError(String action, Throwable throwable) {
		// One CompletionException layer is unwrapped so the underlying message shows, e.g. "Failed
		// to send friend request: " plus that message. With no message, only "Failed to send
		// friend request." is shown.
		Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
				? throwable.getCause()
				: throwable;
		String message = root.getMessage();
		if (message == null || message.isBlank()) {
			return "Failed to " + action + ".";
		}
		return "Failed to " + action + ": " + message;
	}
}
