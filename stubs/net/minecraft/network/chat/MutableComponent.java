// Stand-in for Minecraft's MutableComponent: text, appended siblings and a style; translations come from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonParser;

public class MutableComponent implements Component {
	private static Map<String, String> language;
	private final String text;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	MutableComponent(String text) {
		this.text = text;
	}

	public MutableComponent append(Component sibling) {
		this.siblings.add(sibling);
		return this;
	}

	public MutableComponent withStyle(UnaryOperator<Style> change) {
		this.style = change.apply(this.style);
		return this;
	}

	@Override
	public String getString() {
		StringBuilder result = new StringBuilder(this.text);
		this.siblings.forEach(sibling -> result.append(sibling.getString()));
		return result.toString();
	}

	@Override
	public MutableComponent copy() {
		MutableComponent copy = new MutableComponent(this.text);
		copy.siblings.addAll(this.siblings);
		copy.style = this.style;
		return copy;
	}

	@Override
	public String toString() {
		return this.getString();
	}

	/**
	 * Only en_us files on the classpath are read, and only on the first call, whereas Minecraft
	 * takes its strings from the chosen language and the loaded resource packs.
	 */
	static synchronized String translate(String key) {
		if (language == null) {
			language = new HashMap<>();
			try {
				Enumeration<URL> roots = MutableComponent.class.getClassLoader().getResources("assets");
				while (roots.hasMoreElements()) {
					URL root = roots.nextElement();
					if (root.getProtocol().equals("jar")) {
						JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
						for (var entry : jar.stream().filter(entry -> entry.getName().matches("assets/[^/]+/lang/en_us\\.json")).toList()) {
							readLanguage(jar.getInputStream(entry));
						}
					} else {
						try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
							for (Path file : namespaces.map(dir -> dir.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
								readLanguage(Files.newInputStream(file));
							}
						}
					}
				}
			} catch (IOException | URISyntaxException exception) {
				exception.printStackTrace();
			}
		}
		return language.getOrDefault(key, key);
	}

	private static void readLanguage(InputStream input) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
			JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> language.put(entry.getKey(), entry.getValue().getAsString()));
		}
	}
}
