/*
 * Checks that a track's starting volume follows the level clock and the weather, that it slides
 * when the weather changes, and that a master slider at 0% stops the track and any further starts.
 */
package com.alberia.newmusic;

import static com.alberia.newmusic.Client.F7;
import static com.alberia.newmusic.Client.MC;
import static com.alberia.newmusic.Client.join;
import static com.alberia.newmusic.Client.overlay;
import static com.alberia.newmusic.Client.press;
import static com.alberia.newmusic.Client.tick;
import static com.alberia.newmusic.Client.tickUntilStart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

class VolumeTest {
	@Test
	void volumeFollowsTheTimeOfDayAndWeatherAndStopsWithTheMasterSlider() {
		ClientLevel level = join("minecraft:the_void");
		press(F7);
		// Clock, rain, thunder, and the scale a track then starts at a fifth of.
		Object[][] cases = {
			{6000L, false, false, 0.6F},
			{6001L, false, false, 0.8F},
			{12500L, true, true, 0.8F},
			{15000L, false, false, 0.7F},
			{23500L, true, false, 1.0F},
			{-11000L, false, false, 0.5F},
		};
		for (Object[] row : cases) {
			// Each row waits for a fresh start, so its clock and weather are in place before that
			// track is rolled.
			level.setClockTime((Long) row[0]);
			level.setWeather((Boolean) row[1], (Boolean) row[2]);
			String start = tickUntilStart();
			// The start line ends with the volume: for the first row, 0.2 * 0.6 = 0.12.
			float volume = Float.parseFloat(start.substring(start.lastIndexOf(' ') + 1));
			assertEquals(0.2F * (Float) row[3], volume, 1e-4F, "clock " + row[0]);
		}

		SoundInstance track = MC.getSoundManager().playing().iterator().next();
		tick(100);
		// After 100 ticks the last row's track has reached its full 0.5 scale.
		assertEquals(0.5F, track.getVolume(), 1e-4F);
		// Thunder raises the scale to 0.8, reached by a slide over 20 seconds.
		level.setWeather(false, true);
		tick(40);
		// 40 ticks are a tenth of the 400-tick slide: 0.5 + 0.3 / 10 = 0.53.
		assertEquals(0.53F, track.getVolume(), 1e-4F);

		MC.options.setSoundSourceVolume(SoundSource.MASTER, 0.0F);
		// The track ends in the first tick at 0%, and the next 5000 ticks print nothing.
		assertTrue(tick(1).contains("sound end " + track.getIdentifier()));
		assertEquals("Biome roll: master slider is 0%", overlay("Biome roll"));
		assertTrue(tick(5000).isEmpty());
	}
}
