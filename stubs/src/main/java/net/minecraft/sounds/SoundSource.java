// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.sounds;

import java.util.Locale;

public enum SoundSource {
	MASTER,
	MUSIC,
	AMBIENT;

	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
