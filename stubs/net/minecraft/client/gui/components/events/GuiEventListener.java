// Stand-in for Minecraft's GuiEventListener: something that can hold the focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
	void setFocused(boolean focused);

	boolean isFocused();
}
