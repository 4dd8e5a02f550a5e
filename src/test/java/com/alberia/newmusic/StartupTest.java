/*
 * Follows the neutral startup song from the title screen into a world. No track starts while a
 * world-list screen is open, one starts once it closes and fades in, and it begins fading out as
 * soon as a level is joined.
 */
package com.alberia.newmusic;

import static com.alberia.newmusic.Client.F7;
import static com.alberia.newmusic.Client.MC;
import static com.alberia.newmusic.Client.join;
import static com.alberia.newmusic.Client.overlay;
import static com.alberia.newmusic.Client.press;
import static com.alberia.newmusic.Client.tick;
import static com.alberia.newmusic.Client.tickUntilPlaying;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

class StartupTest {
	@Test
	void aNeutralSongStartsOnTheMenuFadesInAndFadesOutOnJoiningAWorld() {
		Main.execute("screen SelectWorldScreen");
		press(F7);
		assertTrue(tick(2000).stream().noneMatch(line -> line.startsWith("sound start")));
		assertEquals("Neutral roll: Suppressed (world/server list open)", overlay("Neutral roll"));

		MC.gui.setScreen(null);
		String id = tickUntilPlaying("neutral-startup");
		assertEquals("Neutral roll: Startup neutral: PLAYED " + id, overlay("Neutral roll"));
		SoundInstance song = MC.getSoundManager().playing().iterator().next();
		assertEquals(SoundSource.MASTER, song.getSource());
		// 20% at first of the menu's 80%, then all of it after five seconds.
		assertEquals(0.16F, song.getVolume(), 1e-4F);
		tick(100);
		// 100 ticks at 20 a second are the five seconds of the fade-in.
		assertEquals(0.8F, song.getVolume(), 1e-4F);

		join("minecraft:the_void");
		tick(1);
		assertEquals("Biome roll: Transition fade-out: " + id, overlay("Biome roll"));
		tick(50);
		// Fifty ticks after the join the song is at 0.4, half of its 0.8.
		assertEquals(0.4F, song.getVolume(), 1e-3F);
	}
}
