/*
 * Shows one news payload in a centred, fixed-width dark panel with a Close button, word-wrapping
 * its lines and letting the mouse wheel scroll them. init wraps the lines once per layout and
 * derives scrollMax from the wrapped height minus the text area height. Each render then draws
 * only the wrapped lines that fall in a scissored text area shifted by scrollOffset, plus a
 * scrollbar when the content overflows. Closing by Escape or the button marks the news id as seen
 * through the social manager before returning to the parent screen.
 */
package px86.friendmod.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;

/**
 * Info screen showing news lines in a scrollable panel.
 */
public final class FriendModNewsScreen extends Screen {

	private static final int PANEL_WIDTH = 320;
	/**
	 * Serves as the row pitch when drawing, as the content height per wrapped line in scrollMax,
	 * and as the pixel step per wheel notch.
	 */
	private static final int LINE_HEIGHT = 12;

	private final Screen parent;
	private final BackendClient.NewsResult news;

	/**
	 * Pixels scrolled from the top of the wrapped text, kept within 0..scrollMax by init and
	 * mouseScrolled.
	 */
	private int scrollOffset;
	private int scrollMax;

	private List<String> wrappedLines = List.of();

	/**
	 * Creates the news screen for one news payload.
	 */
	public FriendModNewsScreen(Screen parent, BackendClient.NewsResult news) {
		super(Component.literal("What's New in FriendMod"));
		this.parent = parent;
		this.news = news;
	}

	@Override
	protected void init() {
		super.init();
		this.wrappedLines = this.wrapNewsLines();
		// Example: a 240 px panel gives a 162 px text area, and 20 wrapped lines take 240 px, so
		// scrollMax is 78. Content that fits gives 0, which disables wheel handling and the
		// scrollbar.
		this.scrollMax = Math.max(0, this.wrappedLines.size() * LINE_HEIGHT - this.textAreaHeight());
		// A re-init after a resize keeps the current offset but clamps it to the new maximum.
		this.scrollOffset = Math.min(this.scrollOffset, this.scrollMax);

		int panelLeft = (this.width - PANEL_WIDTH) / 2;
		int panelTop = this.panelTop();
		this.addRenderableWidget(Button.builder(Component.literal("Close"), button -> this.onClose())
				.bounds(panelLeft + 70, panelTop + this.panelHeight() - 28, 160, 20)
				.build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(context);

		int panelLeft = (this.width - PANEL_WIDTH) / 2;
		int panelTop = this.panelTop();
		int panelRight = panelLeft + PANEL_WIDTH;
		int panelBottom = panelTop + this.panelHeight();

		// The outer fill is 2 px larger on every side, so it shows as a border around the inner
		// fill.
		context.fill(panelLeft - 2, panelTop - 2, panelRight + 2, panelBottom + 2, 0xFF2A2A2A);
		context.fill(panelLeft, panelTop, panelRight, panelBottom, 0xFF141414);

		context.pose().pushMatrix();
		context.pose().scale(1.2f, 1.2f);
		// The title is drawn under a 1.2 scale, so screen coordinates are divided by 1.2; width /
		// 2.4 is the screen centre divided by 1.2.
		context.centeredText(this.font, this.title, Math.round(this.width / 2.4f), Math.round((panelTop + 10) / 1.2f), 0xFFFFD966);
		context.pose().popMatrix();

		if (this.news.since() != null && !this.news.since().isBlank()) {
			context.centeredText(this.font, Component.literal("since " + this.news.since()), this.width / 2, panelTop + 26, 0xFFB0B0B0);
		}

		// Together, the 42 px above and the 36 px below reserve the same 78 px that textAreaHeight
		// subtracts, so the scroll range matches the drawn area.
		int textTop = panelTop + 42;
		int textBottom = panelBottom - 36;
		context.enableScissor(panelLeft + 12, textTop, panelRight - 12, textBottom);

		int y = textTop - this.scrollOffset;
		for (String line : this.wrappedLines) {
			// Lines wholly outside the area are skipped, and those partly inside are cut by the
			// scissor.
			if (y + LINE_HEIGHT >= textTop && y <= textBottom) {
				context.text(this.font, Component.literal(line), panelLeft + 16, y, 0xFFE8E8E8);
			}
			y += LINE_HEIGHT;
		}

		context.disableScissor();

		if (this.scrollMax > 0) {
			int trackTop = textTop;
			int trackBottom = textBottom;
			int trackHeight = trackBottom - trackTop;
			// The thumb's share of the track equals the visible share of the content, with a 16 px
			// minimum. Example: 162 visible of 240 on a 162 px track gives 109 px.
			int thumbHeight = Math.max(16, (int) ((double) this.textAreaHeight() / Math.max(this.wrappedLines.size() * LINE_HEIGHT, 1) * trackHeight));
			int thumbTravel = Math.max(1, trackHeight - thumbHeight);
			// The offset maps linearly onto the free travel, so at scrollMax the thumb's bottom
			// meets the track's bottom.
			int thumbY = trackTop + (int) ((double) this.scrollOffset / this.scrollMax * thumbTravel);
			context.fill(panelRight - 10, trackTop, panelRight - 7, trackBottom, 0x33000000);
			context.fill(panelRight - 11, thumbY, panelRight - 6, thumbY + thumbHeight, 0x88FFFFFF);
		}

		// Drawn last so the Close button sits above the panel fills.
		super.extractRenderState(context, mouseX, mouseY, delta);
	}

	@Override
	public boolean keyPressed(KeyEvent keyInput) {
		if (keyInput.key() == InputConstants.KEY_ESCAPE) {
			this.onClose();
			return true;
		}
		return super.keyPressed(keyInput);
	}

	/**
	 * Scrolls through the wrapped news content when the panel overflows.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (this.scrollMax > 0) {
			// A positive verticalAmount (wheel up) lowers the offset by 12 px per notch, clamped
			// to 0..scrollMax.
			this.scrollOffset = Math.max(0, Math.min(this.scrollMax, this.scrollOffset - (int) Math.round(verticalAmount * LINE_HEIGHT)));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Marks the news as seen and returns to the parent screen.
	 */
	@Override
	public void onClose() {
		// The news is marked seen even when there is no parent to return to.
		FriendModServices.socialManager().markNewsSeen(this.news.id());
		if (this.minecraft != null && this.parent != null) {
			MinecraftCompat.setScreen(this.minecraft, this.parent);
		}
	}

	/**
	 * Each source line is wrapped to 40 px less than the panel width, with an empty spacer row
	 * after it. The final spacer is dropped so the text ends on content.
	 */
	private List<String> wrapNewsLines() {
		List<String> wrapped = new ArrayList<>();
		int maxWidth = PANEL_WIDTH - 40;
		for (String line : this.news.lines()) {
			wrapped.addAll(this.wrapLine(line, maxWidth));
			wrapped.add("");
		}
		if (!wrapped.isEmpty() && wrapped.get(wrapped.size() - 1).isEmpty()) {
			wrapped.remove(wrapped.size() - 1);
		}
		return wrapped;
	}

	private List<String> wrapLine(String value, int maxWidth) {
		// A null or blank entry becomes one empty row, so it still takes vertical space.
		String remaining = value == null ? "" : value.trim();
		if (remaining.isEmpty()) {
			return List.of("");
		}

		List<String> lines = new ArrayList<>();
		while (!remaining.isEmpty()) {
			if (this.font.width(remaining) <= maxWidth) {
				lines.add(remaining);
				return lines;
			}

			int breakAt = remaining.length();
			// Widens the prefix until it first overflows, then keeps the last fitting length. The
			// minimum of 1 guarantees the loop consumes at least one character.
			for (int index = 1; index <= remaining.length(); index++) {
				if (this.font.width(remaining.substring(0, index)) > maxWidth) {
					breakAt = Math.max(1, index - 1);
					// Prefers a break at the last space at or before that length. Without one, the
					// word is split mid-word.
					int space = remaining.lastIndexOf(' ', breakAt);
					if (space > 0) {
						breakAt = space;
					}
					break;
				}
			}

			lines.add(remaining.substring(0, breakAt).trim());
			// Trimming drops the space at the break, so the next row does not start with it.
			remaining = remaining.substring(breakAt).trim();
		}

		return lines;
	}

	private int panelTop() {
		// The panel is centred vertically but never closer than 20 px to the top.
		return Math.max(20, (this.height - this.panelHeight()) / 2);
	}

	private int panelHeight() {
		// The panel is capped at 240 px and shrinks on short windows to leave 40 px.
		return Math.min(240, this.height - 40);
	}

	private int textAreaHeight() {
		// The text area is at least one line tall, even when the panel is very short.
		return Math.max(LINE_HEIGHT, this.panelHeight() - 78);
	}
}
