// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** The game's own (vanilla) music. */
public class MusicManager {
	private static final Identifier MENU_MUSIC = Identifier.fromNamespaceAndPath("minecraft", "music.menu");

	private final SoundManager soundManager;
	private SoundInstance current;

	public MusicManager(SoundManager soundManager) {
		this.soundManager = soundManager;
	}

	/** The host starts the menu music on the music source, through the sound manager. */
	public void startPlaying() {
		stopPlaying();
		current = new AbstractTickableSoundInstance(SoundEvent.createVariableRangeEvent(MENU_MUSIC), SoundSource.MUSIC, SoundInstance.createUnseededRandom()) {
			@Override
			public void tick() {
			}
		};
		soundManager.play(current);
	}

	public void stopPlaying() {
		if (current != null) {
			soundManager.stop(current);
			current = null;
		}
	}
}
