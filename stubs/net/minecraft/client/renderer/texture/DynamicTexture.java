// Stand-in for Minecraft's DynamicTexture: a NativeImage "uploaded" as a hash of its pixels (no GPU).
package net.minecraft.client.renderer.texture;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
	private NativeImage pixels;
	private String uploadedHash;

	/**
	 * The label supplier is ignored in this stub, whereas Minecraft uses it to name the GPU
	 * texture.
	 */
	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
		this.upload();
	}

	public void setPixels(NativeImage pixels) {
		this.pixels = pixels;
	}

	public void upload() {
		int[] pixels = this.pixels.getPixels();
		ByteBuffer bytes = ByteBuffer.allocate(pixels.length * 4);
		bytes.asIntBuffer().put(pixels);
		CRC32 crc = new CRC32();
		crc.update(bytes);
		this.uploadedHash = String.format("%08x", crc.getValue());
	}

	public String pixelHash() {
		return this.uploadedHash;
	}
}
