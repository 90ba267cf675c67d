// Stand-in for Minecraft's AbstractWidget: a positioned, labelled GUI element that takes clicks and focus.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
	public boolean active = true;
	public boolean visible = true;
	protected int x;
	protected int y;
	protected int width;
	protected int height;
	private Component message;
	private boolean focused;

	public AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public Component getMessage() {
		return this.message;
	}

	public void setMessage(Component message) {
		this.message = message;
	}

	@Override
	public boolean isFocused() {
		return this.focused;
	}

	@Override
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isMouseOver(double mouseX, double mouseY) {
		return this.visible && mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
	}

	/**
	 * No click sound is played here, unlike Minecraft's widgets, which play the button sound when
	 * a click is taken.
	 */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		if (this.active && event.button() == 0 && this.isMouseOver(event.x(), event.y())) {
			this.onClick(event, doubled);
			return true;
		}
		return false;
	}

	public void onClick(MouseButtonEvent event, boolean doubled) {
	}

	public boolean keyPressed(KeyEvent event) {
		return false;
	}

	// Stand-in for AbstractContainerWidget.children(): widgets inside this one
	public List<? extends AbstractWidget> children() {
		return List.of();
	}

	@Override
	public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		if (this.visible) {
			this.extractWidgetRenderState(graphics, mouseX, mouseY, delta);
		}
	}

	protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " \"" + this.message.getString() + "\" at " + this.x + "," + this.y + " " + this.width + "x" + this.height
				+ (this.active ? "" : " inactive") + (this.visible ? "" : " hidden") + (this.focused ? " focused" : "");
	}
}
