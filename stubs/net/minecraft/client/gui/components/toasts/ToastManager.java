// Stand-in for Minecraft's ToastManager: the toasts now shown; each tick updates them and drops the hidden ones.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.util.Util;

public class ToastManager {
	private final Minecraft minecraft;
	private final List<Shown> shown = new CopyOnWriteArrayList<>();

	public ToastManager(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void addToast(Toast toast) {
		Shown entry = new Shown(toast, Util.getMillis());
		this.shown.add(entry);
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		toast.extractRenderState(graphics, this.minecraft.font, 0L);
		Main.print("[Toast] " + String.join(" | ", graphics.texts()));
	}

	/**
	 * This stub fixes the value at 1.0. Minecraft takes it from the notification display time
	 * option.
	 */
	public double getNotificationDisplayTimeMultiplier() {
		return 1.0D;
	}

	public void update() {
		for (Shown entry : this.shown) {
			entry.toast().update(this, Util.getMillis() - entry.since());
			if (entry.toast().getWantedVisibility() == Toast.Visibility.HIDE) {
				this.shown.remove(entry);
			}
		}
	}

	public void extractRenderState(GuiGraphicsExtractor graphics) {
		int y = 0;
		for (Shown entry : this.shown) {
			graphics.pose().pushMatrix();
			graphics.pose().translate(Minecraft.WIDTH - entry.toast().width(), y);
			entry.toast().extractRenderState(graphics, this.minecraft.font, Util.getMillis() - entry.since());
			graphics.pose().popMatrix();
			y += entry.toast().height();
		}
	}

	private record Shown(Toast toast, long since) {
	}
}
