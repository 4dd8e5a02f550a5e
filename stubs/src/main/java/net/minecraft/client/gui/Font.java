// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
	/** Six pixels a character. */
	public int width(Component text) {
		return 6 * text.getString().length();
	}
}
