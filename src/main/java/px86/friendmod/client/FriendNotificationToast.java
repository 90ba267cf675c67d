/*
 * Draws a 160 by 32 toast on the vanilla system toast sprite, with a title line and a message line
 * each cut to fit. The toast manager reads getWantedVisibility and calls update. Once the visible
 * time reaches 2.2 seconds times the notification display multiplier, visibility switches to HIDE
 * and stays there.
 */
package px86.friendmod.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Small HUD toast for friend notifications backed by a texture.
 */
public final class FriendNotificationToast implements Toast {

	private static final Identifier BACKGROUND_TEXTURE = Identifier.withDefaultNamespace("toast/system");
	private static final int WIDTH = 160;
	private static final int HEIGHT = 32;
	/**
	 * Base display time in milliseconds before the multiplier; a multiplier of 2.0 gives 4400 ms.
	 */
	private static final long DISPLAY_MILLIS = 2200L;

	/**
	 * A fresh object per instance, so no two toasts share a token.
	 */
	private final Object token = new Object();
	private final Component title;
	private final Component message;

	private Visibility visibility = Visibility.SHOW;

	/**
	 * Creates the toast with title and message lines.
	 */
	public FriendNotificationToast(Component title, Component message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public Visibility getWantedVisibility() {
		return this.visibility;
	}

	@Override
	public void update(ToastManager toastManager, long timeSinceLastVisible) {
		if (timeSinceLastVisible >= (long) (DISPLAY_MILLIS * toastManager.getNotificationDisplayTimeMultiplier())) {
			this.visibility = Visibility.HIDE;
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, Font textRenderer, long timeSinceLastVisible) {
		context.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND_TEXTURE, 0, 0, WIDTH, HEIGHT);
		// The width limit is 18 px under the toast width: text starts at x 16 and keeps a 2 px
		// right margin.
		String titleLine = textRenderer.plainSubstrByWidth(this.title.getString(), WIDTH - 18);
		String messageLine = textRenderer.plainSubstrByWidth(this.message.getString(), WIDTH - 18);
		context.text(textRenderer, titleLine, 16, 7, 0xFFFFF7D1);
		context.text(textRenderer, messageLine, 16, 18, 0xFFFFFFFF);
	}

	@Override
	public Object getToken() {
		return this.token;
	}

	@Override
	public int width() {
		return WIDTH;
	}

	@Override
	public int height() {
		return HEIGHT;
	}
}
