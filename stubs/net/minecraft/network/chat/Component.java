// Stand-in for Minecraft's Component: chat/GUI text.
package net.minecraft.network.chat;

public interface Component {
	String getString();

	MutableComponent copy();

	static MutableComponent literal(String text) {
		return new MutableComponent(text);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(MutableComponent.translate(key));
	}

	static MutableComponent empty() {
		return new MutableComponent("");
	}
}
