/*
 * Common entry point: it logs at startup and exposes the shared logger and a lookup of the
 * installed version.
 */
package px86.friendmod;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FriendMod implements ModInitializer {
	public static final String MOD_ID = "friendmod";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Reads the friendly version from this mod's loaded metadata, or returns an empty string when
	 * no container has this id.
	 */
	public static String modVersion() {
		return FabricLoader.getInstance().getModContainer(MOD_ID)
				.map(container -> container.getMetadata().getVersion().getFriendlyString())
				.orElse("");
	}

	@Override
	public void onInitialize() {
		LOGGER.info("Initializing FriendMod");
	}
}
