// Stand-in for Minecraft's Screen: a titled set of widgets with focus and input; implements the mod's ScreenAccessor as Mixin would.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.mixin.ScreenAccessor;

public abstract class Screen implements ScreenAccessor {
	protected final Component title;
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private GuiEventListener focused;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return this.title;
	}

	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		this.clearWidgets();
		this.init();
	}

	protected void init() {
	}

	protected void rebuildWidgets() {
		this.clearWidgets();
		this.init();
	}

	/**
	 * Anything that is not an AbstractWidget fails this cast. Minecraft's Screen accepts any such
	 * listener and adds it to its renderables, children and narratables.
	 */
	protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
		this.widgets.add((AbstractWidget) widget);
		return widget;
	}

	@Override
	public <T extends GuiEventListener & Renderable & NarratableEntry> T friendmod$addDrawableChild(T widget) {
		return this.addRenderableWidget(widget);
	}

	protected void clearWidgets() {
		this.widgets.clear();
		this.setFocused(null);
	}

	// Stand-in for what Fabric's Screens.getWidgets reaches through its own mixin: the live widget list
	public List<AbstractWidget> widgets() {
		return this.widgets;
	}

	// Stand-in helper for input and the console: every widget, the ones inside a widget before it
	public List<AbstractWidget> allWidgets() {
		List<AbstractWidget> all = new ArrayList<>();
		for (AbstractWidget widget : this.widgets) {
			all.addAll(widget.children());
			all.add(widget);
		}
		return all;
	}

	public void setFocused(GuiEventListener listener) {
		if (this.focused != null) {
			this.focused.setFocused(false);
		}
		this.focused = listener;
		if (listener != null) {
			listener.setFocused(true);
		}
	}

	public GuiEventListener getFocused() {
		return this.focused;
	}

	protected void setInitialFocus(GuiEventListener listener) {
		this.setFocused(listener);
	}

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		for (AbstractWidget widget : List.copyOf(this.widgets)) {
			widget.extractRenderState(graphics, mouseX, mouseY, delta);
		}
	}

	public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
		graphics.fill(0, 0, this.width, this.height, 0xC0101010);
	}

	/**
	 * Tab and arrow-key focus moves are not handled here, unlike Minecraft's Screen, so only
	 * Escape and the focused widget see keys.
	 */
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == InputConstants.KEY_ESCAPE && this.shouldCloseOnEsc()) {
			this.onClose();
			return true;
		}
		return this.focused instanceof AbstractWidget widget && widget.keyPressed(event);
	}

	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		for (AbstractWidget widget : this.allWidgets()) {
			if (widget.mouseClicked(event, doubled)) {
				this.setFocused(widget);
				return true;
			}
		}
		return false;
	}

	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		return false;
	}

	public boolean mouseReleased(MouseButtonEvent event) {
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return false;
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	public void tick() {
	}

	public void onClose() {
		this.minecraft.setScreen(null);
	}

	public boolean isPauseScreen() {
		return true;
	}
}
