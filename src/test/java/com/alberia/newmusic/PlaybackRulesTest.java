/*
 * Replays a long session in a frozen river, with a monster beside the player, and checks every
 * rule against the start and end lines alone. At most one newmusic track plays at a time, each
 * start waits out the hold after the last end, and a track is not reused within its cooldown.
 * Joining a level again then empties both cooldown tables shown on the overlay.
 */
package com.alberia.newmusic;

import static com.alberia.newmusic.Client.F7;
import static com.alberia.newmusic.Client.join;
import static com.alberia.newmusic.Client.overlay;
import static com.alberia.newmusic.Client.press;
import static com.alberia.newmusic.Client.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

class PlaybackRulesTest {
	@Test
	void oneTrackAtATimeWithHoldsAndReuseCooldownsThatANewLevelClears() {
		ClientLevel level = join("minecraft:frozen_river");
		press(F7);
		level.addEntity(new Monster(level, 2, 64, 2));

		Map<String, Integer> endedAt = new HashMap<>();
		String playing = null;
		// A last end at -1000 with a hold of 0 lets the first start pass the hold check at once.
		int lastEnd = -1000;
		int hold = 0;
		int starts = 0;
		for (int now = 1; now <= 60_000; now++) {
			for (String line : tick(1)) {
				String[] words = line.split(" ");
				// The id is the third word of each "sound start" or "sound end" line, and "_se" in
				// it marks an effect.
				String id = words[2].substring("newmusic:".length());
				boolean effect = id.contains("_se");
				if ("start".equals(words[1])) {
					assertNull(playing, id + " started over " + playing);
					// The shortest holds after a song and after an effect.
					assertTrue(now >= lastEnd + hold, id + " started inside the hold");
					Integer ended = endedAt.get(id);
					// An effect that ended at tick 5000 may start again from 6200, a song only
					// from 7400.
					assertTrue(ended == null || now >= ended + (effect ? 1200 : 2400), id + " reused too soon");
					playing = id;
					starts++;
				} else {
					playing = null;
					endedAt.put(id, now);
					lastEnd = now;
					hold = effect ? 100 : 400;
				}
			}
		}
		assertTrue(starts > 20, "only " + starts + " tracks started");

		join("minecraft:frozen_river");
		tick(1);
		assertEquals("Song cooldown entries: 0", overlay("Song cooldown"));
		assertEquals("SE cooldown entries: 0", overlay("SE cooldown"));
	}
}
