// Stand-in for Minecraft's Toast: a pop-up in the top right corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
	Object NO_TOKEN = new Object();

	Visibility getWantedVisibility();

	void update(ToastManager toastManager, long timeSinceLastVisible);

	void extractRenderState(GuiGraphicsExtractor graphics, Font font, long timeSinceLastVisible);

	default Object getToken() {
		return NO_TOKEN;
	}

	default int width() {
		return 160;
	}

	default int height() {
		return 32;
	}

	enum Visibility {
		SHOW,
		HIDE
	}
}
