// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
	Identifier getIdentifier();

	SoundSource getSource();

	float getVolume();

	static RandomSource createUnseededRandom() {
		return RandomSource.create();
	}

	enum Attenuation {
		NONE
	}
}
