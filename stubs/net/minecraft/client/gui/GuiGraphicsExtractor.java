// Stand-in for Minecraft's GuiGraphicsExtractor: records what a render pass draws (positions through pose(), inside the scissor) instead of drawing it.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final List<String> drawn = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();

	public Matrix3x2fStack pose() {
		return this.pose;
	}

	public void text(Font font, Component text, int x, int y, int color) {
		this.text(font, text.getString(), x, y, color);
	}

	public void text(Font font, String text, int x, int y, int color) {
		if (!text.isEmpty() && this.record(x, y, x + font.width(text), y + font.lineHeight, "text \"" + text + "\"", String.format(" #%08X", color))) {
			this.texts.add(text);
		}
	}

	public void centeredText(Font font, Component text, int x, int y, int color) {
		this.text(font, text, x - font.width(text.getString()) / 2, y, color);
	}

	public void fill(int x1, int y1, int x2, int y2, int color) {
		this.record(x1, y1, x2, y2, "fill", String.format(" to %s #%08X", this.at(x2, y2), color));
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
			int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		// The pipeline, u, v, region and texture sizes are ignored, so only the position, the size
		// and the pixel hash are recorded, whereas the real method draws that region of the
		// texture.
		this.record(x, y, x + width, y + height, "image " + texture, " size " + width + "x" + height + " pixels " + pixelHash(texture));
	}

	public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
		this.record(x, y, x + width, y + height, "sprite " + sprite, " size " + width + "x" + height);
	}

	// What PlayerFaceExtractor draws: a player's face from a skin texture
	public void face(Identifier skin, int x, int y, int size) {
		this.record(x, y, x + size, y + size, "face " + skin, " size " + size + " pixels " + pixelHash(skin));
	}

	public void enableScissor(int x1, int y1, int x2, int y2) {
		Vector2f from = this.pose.transformPosition(x1, y1, new Vector2f());
		Vector2f to = this.pose.transformPosition(x2, y2, new Vector2f());
		this.scissors.push(new int[] {Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y)});
	}

	public void disableScissor() {
		this.scissors.pop();
	}

	public List<String> drawn() {
		return this.drawn;
	}

	public List<String> texts() {
		return this.texts;
	}

	private boolean record(int x1, int y1, int x2, int y2, String what, String rest) {
		Vector2f from = this.pose.transformPosition(x1, y1, new Vector2f());
		Vector2f to = this.pose.transformPosition(x2, y2, new Vector2f());
		// Anything wholly outside a scissor is dropped, and anything overlapping an edge is
		// recorded whole, where the real renderer clips it at the edge.
		for (int[] clip : this.scissors) {
			if (to.x <= clip[0] || from.x >= clip[2] || to.y <= clip[1] || from.y >= clip[3]) {
				return false;
			}
		}
		this.drawn.add(what + " at " + Math.round(from.x) + "," + Math.round(from.y) + rest);
		return true;
	}

	private String at(int x, int y) {
		Vector2f point = this.pose.transformPosition(x, y, new Vector2f());
		return Math.round(point.x) + "," + Math.round(point.y);
	}

	private static String pixelHash(Identifier texture) {
		return Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic ? dynamic.pixelHash() : "none";
	}
}
