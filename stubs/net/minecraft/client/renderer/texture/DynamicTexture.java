// Stand-in for Minecraft's DynamicTexture: a NativeImage "uploaded" as a hash of its pixels (no GPU).
package net.minecraft.client.renderer.texture;

import java.util.Arrays;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
	private NativeImage pixels;
	private String uploadedHash;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
		this.upload();
	}

	public void setPixels(NativeImage pixels) {
		this.pixels = pixels;
	}

	public void upload() {
		this.uploadedHash = String.format("%08x", Arrays.hashCode(this.pixels.getPixels()));
	}

	public String pixelHash() {
		return this.uploadedHash;
	}
}
