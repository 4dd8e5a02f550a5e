/*
 * Exercises the F6 and F7 key mappings through the host's key presses and reads the result back
 * from HUD frames, paused and unpaused. Each press is followed by one tick, so the queued click is
 * acted on before the next frame is drawn.
 */
package com.alberia.newmusic;

import static com.alberia.newmusic.Client.F6;
import static com.alberia.newmusic.Client.F7;
import static com.alberia.newmusic.Client.hud;
import static com.alberia.newmusic.Client.press;
import static com.alberia.newmusic.Client.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class KeysTest {
	@Test
	void f7ShowsTheOverlayAndF6TogglesTheModeWithAMessageEvenWhilePaused() {
		// Before F7 the overlay is off and the frame holds no text at all.
		assertEquals(List.of(), hud());

		// Keys work while paused, but nothing is scheduled.
		Client.MC.setPaused(true);
		// While paused the sound manager is not ticked, and 2000 ticks print nothing.
		assertEquals(List.of(), tick(2000));
		press(F7);
		List<String> frame = hud();
		assertTrue(frame.contains("8,80 Biome roll: Waiting..."), frame.toString());
		Client.MC.setPaused(false);
		// Unpausing lets a track start on the very next tick, as its first printed line.
		assertTrue(tick(1).get(0).startsWith("sound start newmusic:"));

		frame = hud();
		// Right-aligned 8 pixels from the 480-pixel edge, 6 pixels a character.
		assertTrue(frame.contains("388,8 Roll debug: ON"), frame.toString());
		assertTrue(frame.contains("8,8 NewMusic Debug (F7)"), frame.toString());
		assertTrue(frame.contains("8,20 Mode: NewMusic"), frame.toString());

		press(F6);
		frame = hud();
		// The message is right-aligned as well: its 29 characters take 174 pixels, and 480 - 8 -
		// 174 = 298.
		assertTrue(frame.contains("298,8 Music Mode: Minecraft Vanilla"), frame.toString());
		assertTrue(frame.contains("8,20 Mode: Minecraft Vanilla"), frame.toString());
		assertTrue(frame.contains("8,80 Biome roll: Disabled (Vanilla mode)"), frame.toString());

		// The message lasts four seconds from the press.
		tick(78);
		// The press tick plus these 78 make 79 ticks, and the message is still drawn; the 80th
		// removes it.
		assertTrue(hud().contains("298,8 Music Mode: Minecraft Vanilla"));
		tick(1);
		assertTrue(hud().stream().noneMatch(line -> line.contains("Music Mode")));

		// Two presses in one tick toggle twice.
		Client.MC.pressKey(F6);
		// Both clicks are queued before the single tick, so the mode goes to NewMusic and back to
		// Vanilla.
		press(F6);
		assertTrue(hud().contains("8,20 Mode: Minecraft Vanilla"));

		press(F6);
		assertTrue(hud().contains("352,8 Music Mode: NewMusic"));
		press(F7);
		// The F7 notice replaces the F6 one drawn a tick earlier at the same place, and the
		// overlay lines are gone with it.
		assertEquals(List.of("382,8 Roll debug: OFF"), hud());
	}
}
