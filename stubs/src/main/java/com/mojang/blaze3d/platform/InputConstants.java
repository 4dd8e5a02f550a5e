// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package com.mojang.blaze3d.platform;

public final class InputConstants {
	/** GLFW key codes. */
	public static final int KEY_F6 = 295;
	public static final int KEY_F7 = 296;

	private InputConstants() {
	}

	public enum Type {
		KEYSYM
	}
}
