// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound that the sound manager ticks while it plays; it ends once it stops itself. */
public abstract class AbstractTickableSoundInstance implements SoundInstance {
	private final SoundEvent event;
	private final SoundSource source;
	private boolean stopped;
	protected float volume = 1.0F;
	protected float pitch = 1.0F;
	protected boolean looping;
	protected int delay;
	protected SoundInstance.Attenuation attenuation;
	protected boolean relative;
	protected double x;
	protected double y;
	protected double z;

	protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
		this.event = event;
		this.source = source;
	}

	public abstract void tick();

	@Override
	public Identifier getIdentifier() {
		return event.location();
	}

	@Override
	public SoundSource getSource() {
		return source;
	}

	@Override
	public float getVolume() {
		return volume;
	}

	public boolean isStopped() {
		return stopped;
	}

	protected final void stop() {
		stopped = true;
	}
}
