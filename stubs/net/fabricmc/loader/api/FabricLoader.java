// Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath, knows the game dir, makes entrypoints.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
	private static FabricLoader instance;
	private final Path gameDir;
	private final Map<String, ModContainer> mods = new HashMap<>();
	private final Map<String, List<String>> entrypoints = new HashMap<>();

	private FabricLoader(Path gameDir) {
		this.gameDir = gameDir;
	}

	/**
	 * Null until load has run, whereas in Fabric the loader already exists before mod code runs.
	 */
	public static FabricLoader getInstance() {
		return instance;
	}

	public static FabricLoader load(Path gameDir) throws IOException {
		FabricLoader loader = new FabricLoader(gameDir);
		Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
		while (files.hasMoreElements()) {
			try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				String version = json.get("version").getAsString();
				ModMetadata metadata = () -> () -> version;
				loader.mods.put(json.get("id").getAsString(), () -> metadata);
				JsonObject points = json.getAsJsonObject("entrypoints");
				for (Map.Entry<String, JsonElement> point : points == null ? List.<Map.Entry<String, JsonElement>>of() : points.entrySet()) {
					for (JsonElement value : point.getValue().getAsJsonArray()) {
						loader.entrypoints.computeIfAbsent(point.getKey(), key -> new ArrayList<>())
								.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
					}
				}
			}
		}
		instance = loader;
		return loader;
	}

	/**
	 * Each name is loaded as a class and built with its no-argument constructor; Fabric also
	 * accepts field and method references and language adapters, which this stub does not handle.
	 */
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (String name : this.entrypoints.getOrDefault(key, List.of())) {
			try {
				result.add(type.cast(Class.forName(name, true, FabricLoader.class.getClassLoader()).getDeclaredConstructor().newInstance()));
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException("Cannot create entrypoint " + name, exception);
			}
		}
		return result;
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(this.mods.get(id));
	}

	public Path getGameDir() {
		return this.gameDir;
	}

	public Path getConfigDir() {
		Path dir = this.gameDir.resolve("config");
		try {
			Files.createDirectories(dir);
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot create " + dir, exception);
		}
		return dir;
	}
}
