// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
	private Screen screen;

	public Screen screen() {
		return screen;
	}

	/** The host shows a screen, or none. */
	public void setScreen(Screen screen) {
		this.screen = screen;
	}
}
