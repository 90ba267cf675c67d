// Stand-in for Minecraft's TextureManager: textures by Identifier.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

	public void register(Identifier id, AbstractTexture texture) {
		AbstractTexture old = this.textures.put(id, texture);
		if (old != null && old != texture) {
			old.close();
		}
	}

	public void release(Identifier id) {
		AbstractTexture old = this.textures.remove(id);
		if (old != null) {
			old.close();
		}
	}

	/**
	 * An unknown id gives null here, whereas Minecraft loads and registers a new texture for it.
	 */
	public AbstractTexture getTexture(Identifier id) {
		return this.textures.get(id);
	}
}
