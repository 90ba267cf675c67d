// Stand-in for Minecraft's Style: text colour and underline.
package net.minecraft.network.chat;

public final class Style {
	public static final Style EMPTY = new Style(null, false);
	private final Integer color;
	private final boolean underlined;

	private Style(Integer color, boolean underlined) {
		this.color = color;
		this.underlined = underlined;
	}

	public Style withColor(int rgb) {
		return new Style(rgb, this.underlined);
	}

	public Style withUnderlined(boolean underlined) {
		return new Style(this.color, underlined);
	}
}
