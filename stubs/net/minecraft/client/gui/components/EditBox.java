// Stand-in for Minecraft's EditBox: a one-line text field with a cursor and a maximum length.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private String suggestion;
	private int maxLength = 32;
	private int cursor;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		this.setValue(this.value);
	}

	public void setValue(String value) {
		this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
		this.cursor = this.value.length();
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * extendSelection is ignored because this stub keeps no selection. Minecraft's EditBox extends
	 * the highlighted range when it is true.
	 */
	public void moveCursorTo(int position, boolean extendSelection) {
		this.cursor = Math.max(0, Math.min(this.value.length(), position));
	}

	public int getCursorPosition() {
		return this.cursor;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	/**
	 * Text goes in unfiltered and no responder is told of the change. Minecraft's EditBox strips
	 * disallowed characters and notifies its responder.
	 */
	public void insertText(String text) {
		String inserted = text.substring(0, Math.max(0, Math.min(text.length(), this.maxLength - this.value.length())));
		this.value = this.value.substring(0, this.cursor) + inserted + this.value.substring(this.cursor);
		this.cursor += inserted.length();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		switch (event.key()) {
			case 259 -> {
				if (this.cursor > 0) {
					this.value = this.value.substring(0, this.cursor - 1) + this.value.substring(this.cursor);
					this.cursor--;
				}
			}
			case 261 -> {
				if (this.cursor < this.value.length()) {
					this.value = this.value.substring(0, this.cursor) + this.value.substring(this.cursor + 1);
				}
			}
			case 262 -> this.moveCursorTo(this.cursor + 1, false);
			case 263 -> this.moveCursorTo(this.cursor - 1, false);
			case 268 -> this.cursor = 0;
			case 269 -> this.cursor = this.value.length();
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		if (!this.value.isEmpty()) {
			graphics.text(this.font, this.value, this.x + 4, this.y + (this.height - 8) / 2, 0xFFE0E0E0);
		} else if (this.suggestion != null) {
			graphics.text(this.font, this.suggestion, this.x + 4, this.y + (this.height - 8) / 2, 0xFF808080);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " value \"" + this.value + "\"";
	}
}
