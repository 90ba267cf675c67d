// Stand-in for Minecraft's Identifier: a namespaced path, printed "namespace:path".
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
	public static Identifier withDefaultNamespace(String path) {
		return new Identifier("minecraft", path);
	}

	/**
	 * No character check, unlike Minecraft.
	 */
	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}
}
