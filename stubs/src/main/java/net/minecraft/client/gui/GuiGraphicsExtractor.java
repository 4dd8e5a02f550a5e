// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Draws nothing: each text is printed with its position instead, unless its ARGB colour has zero alpha, which the game does not draw. */
public class GuiGraphicsExtractor {
	private static final int GUI_WIDTH = 480;

	public int guiWidth() {
		return GUI_WIDTH;
	}

	public void fill(int x1, int y1, int x2, int y2, int color) {
	}

	public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
		if (color >>> 24 == 0) {
			return;
		}
		Minecraft.getInstance().print("hud " + x + "," + y + " " + text.getString());
	}
}
