// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.sounds;

public final class SoundEngine {
	private SoundEngine() {
	}

	public enum PlayResult {
		STARTED,
		NOT_STARTED
	}
}
