package com.alberia.newmusic;

import static com.alberia.newmusic.Client.F6;
import static com.alberia.newmusic.Client.MC;
import static com.alberia.newmusic.Client.press;
import static com.alberia.newmusic.Client.printed;
import static com.alberia.newmusic.Client.tick;
import static com.alberia.newmusic.Client.tickUntilStart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.junit.jupiter.api.Test;

/** The sound filter as the game runs it: SoundManagerMixin at the head of the sound manager's play. */
class SoundFilterTest {
	@Test
	void f6ChoosesWhatTheSoundManagerMixinCancels() {
		// NewMusic mode: the game's music is cancelled while this mod's track plays.
		String start = tickUntilStart();
		SoundInstance custom = MC.getSoundManager().playing().iterator().next();
		MC.getMusicManager().startPlaying();
		assertEquals(List.of("sound cancelled minecraft:music.menu"), printed());
		assertEquals(Set.of(custom), MC.getSoundManager().playing());

		// Vanilla mode stops this mod's track at once, cancels its sounds and lets the game's music play.
		assertTrue(press(F6).contains("sound end " + custom.getIdentifier()), start);
		assertEquals(SoundEngine.PlayResult.NOT_STARTED, MC.getSoundManager().play(custom));
		assertTrue(tick(3000).stream().noneMatch(line -> line.startsWith("sound start newmusic:")));
		MC.getMusicManager().startPlaying();
		SoundInstance vanilla = MC.getSoundManager().playing().iterator().next();
		assertEquals("minecraft:music.menu", vanilla.getIdentifier().toString());

		// Back in NewMusic mode the game's music is stopped, and cancelled if it starts again; rolling
		// resumes in the same tick, so this mod's track may already be playing.
		assertTrue(press(F6).contains("sound end minecraft:music.menu"));
		assertEquals(SoundEngine.PlayResult.NOT_STARTED, MC.getSoundManager().play(vanilla));
		assertFalse(MC.getSoundManager().playing().contains(vanilla));
	}
}
