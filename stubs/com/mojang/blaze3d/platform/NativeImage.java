// Stand-in for Minecraft's NativeImage: an ARGB pixel array; reads PNG only, like the real one.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] pixels;

	public NativeImage(Format format, int width, int height, boolean useCalloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage read(byte[] bytes) throws IOException {
		if (bytes.length < 8 || bytes[0] != (byte) 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G') {
			throw new IOException("Bad PNG Signature");
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null) {
			throw new IOException("Could not load image");
		}
		NativeImage result = new NativeImage(Format.RGBA, image.getWidth(), image.getHeight(), false);
		image.getRGB(0, 0, result.width, result.height, result.pixels, 0, result.width);
		return result;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getPixel(int x, int y) {
		return this.pixels[y * this.width + x];
	}

	public void setPixel(int x, int y, int argb) {
		this.pixels[y * this.width + x] = argb;
	}

	public int[] getPixels() {
		return this.pixels.clone();
	}

	/**
	 * Empty here, while Minecraft's NativeImage frees its native pixel memory on close; this stub
	 * keeps pixels in a Java array.
	 */
	@Override
	public void close() {
	}

	public enum Format {
		RGBA
	}
}
