// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
	private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

	public float getSoundSourceVolume(SoundSource source) {
		return volumes.getOrDefault(source, 1.0F);
	}

	/** The host's slider, from 0 to 1. */
	public void setSoundSourceVolume(SoundSource source, float volume) {
		volumes.put(source, volume);
	}
}
