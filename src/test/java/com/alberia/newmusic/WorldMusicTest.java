/*
 * Checks the rolls that choose world music, reading them back from the F7 overlay, which is
 * switched on once for the whole class. Biome songs and effects come from the player's biome,
 * entity songs from the mix of nearby mobs, and neutral ones play anywhere. Each test joins a
 * level first, which puts the player back at 0 64 0.
 */
package com.alberia.newmusic;

import static com.alberia.newmusic.Client.F7;
import static com.alberia.newmusic.Client.join;
import static com.alberia.newmusic.Client.overlay;
import static com.alberia.newmusic.Client.press;
import static com.alberia.newmusic.Client.tick;
import static com.alberia.newmusic.Client.tickUntilOverlay;
import static com.alberia.newmusic.Client.tickUntilPlaying;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldMusicTest {
	@BeforeAll
	static void showOverlay() {
		press(F7);
	}

	@Test
	void biomeSongsAndEffectsComeFromThePlayersBiome() {
		join("minecraft:the_void");
		// The void has no biome playlist, so even a roll that passes finds nothing to play.
		assertEquals("Biome roll: (chance 3%/s) playlist=0, available=0 -> no playlist songs", tickUntilOverlay("Biome roll: (chance"));

		join("minecraft:frozen_river");
		// In a frozen river, biome rolls draw only from these five songs and the two effects
		// below.
		assertTrue(Set.of("chord_3", "bridges_1", "bridges_2", "bridges_3", "agitatus_5").contains(tickUntilPlaying("biome")));
		assertTrue(Set.of("agitatus_5_se", "agitatus_5_se_2").contains(tickUntilPlaying("se-biome")));
	}

	@Test
	void aBiomeSongRollFailsOnlyAtThreePercentOrMore() {
		join("minecraft:frozen_river");
		int failed = 0;
		// Over 40000 ticks, a once-a-second roll at 3% fails hundreds of times, and each failure
		// must have drawn 0.03 or more.
		for (int i = 0; i < 40_000; i++) {
			tick(1);
			String status = overlay("Biome roll: (chance 3%/s)");
			if (status != null && status.contains("roll failed")) {
				failed++;
				// The roll value is the number in "roll=...)" at the end of the status line.
				assertTrue(Double.parseDouble(status.replaceAll(".*roll=([0-9.]+)\\)", "$1")) >= 0.03, status);
			}
		}
		assertTrue(failed > 500, failed + " failed rolls");
	}

	@Test
	void nearbyMobsPickAnEntitySongOnlyWhenOneKindHasSeventyPercent() {
		ClientLevel level = join("minecraft:the_void");
		// Two monsters near the player count as hostile and the animal as passive; the plain
		// entity is in neither count and the monster at x 100 is out of range, so 2 of 3 falls
		// short of 70%.
		level.addEntity(new Monster(level, 3, 64, 0));
		level.addEntity(new Monster(level, 0, 64, 5));
		level.addEntity(new Animal(level, -4, 64, 0));
		level.addEntity(new Entity(level, 1, 64, 1));
		level.addEntity(new Monster(level, 100, 64, 0));
		assertEquals("Entity roll: No dominant mix (hostile=2, passive=1)", tickUntilOverlay("Entity roll: No dominant"));

		for (int i = 0; i < 5; i++) {
			// Five more monsters make 7 hostile; even if the water and ambient creatures count as
			// passive, 7 of 10 still reaches 70%.
			level.addEntity(new Monster(level, i, 70, 0));
		}
		level.addEntity(new WaterAnimal(level, 0, 60, 0));
		level.addEntity(new AmbientCreature(level, 0, 50, 0));
		String id = tickUntilPlaying("entity-hostile");
		// The available count can be below the playlist size, so the pattern accepts any number
		// there.
		assertTrue(overlay("Entity roll").matches("Entity roll: hostile>=70% \\(chance 2%/s\\) playlist=14, available=\\d+ -> PLAYED " + id));
	}

	@Test
	void neutralSongsAndEffectsPlayAnywhere() {
		join("minecraft:the_void");
		String song = tickUntilPlaying("neutral");
		assertTrue(overlay("Neutral roll").matches("Neutral roll: \\(chance 4%/5s\\) playlist=20, available=\\d+ -> PLAYED " + song));
		String effect = tickUntilPlaying("se-neutral");
		assertTrue(overlay("SE neutral roll").matches("SE neutral roll: \\(chance 1%/3s\\) playlist=52, available=\\d+ -> PLAYED " + effect));
	}
}
