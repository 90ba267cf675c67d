// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skins, picked by profile id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
	/**
	 * Only Steve and Alex exist here, whereas Minecraft picks by profile id among more built-in
	 * skins.
	 */
	private static final PlayerSkin[] SKINS = {skin("wide/steve", PlayerModelType.WIDE), skin("slim/alex", PlayerModelType.SLIM)};

	private DefaultPlayerSkin() {
	}

	private static PlayerSkin skin(String name, PlayerModelType model) {
		Identifier id = Identifier.withDefaultNamespace("entity/player/" + name);
		return new PlayerSkin(new ClientAsset.ResourceTexture(id, Identifier.withDefaultNamespace("textures/entity/player/" + name + ".png")), null, null, model, true);
	}

	public static PlayerSkin getDefaultSkin() {
		return SKINS[0];
	}

	public static PlayerSkin get(UUID profileId) {
		return SKINS[Math.floorMod(profileId.hashCode(), SKINS.length)];
	}
}
