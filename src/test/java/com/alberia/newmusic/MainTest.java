/*
 * Runs the host's main loop on a scripted standard input and checks the lines it prints, each
 * stamped with the tick count. The script covers the mixin cancelling menu music, the overlay
 * after F7, the report of an unknown screen, and the master slider and menu music after F6.
 */
package com.alberia.newmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class MainTest {
	@Test
	void theHostStartsTheModFromItsMetadataAndRunsCommandsFromStandardInput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		// Commands run in order and add no ticks of their own, so only the three "tick 1" lines
		// move the bracketed count from 0 to 3.
		System.setIn(new ByteArrayInputStream("""
			music      # cancelled by the mod's mixin in NewMusic mode
			press F7   # the overlay
			tick 1
			hud
			screen NoSuchScreen

			press F6
			tick 1
			music
			join minecraft:warm_ocean is_ocean
			spawn monster 1 64 1
			time 6000
			weather rain
			volume master 0.5
			tick 1
			hud
			sounds
			""".getBytes(StandardCharsets.UTF_8)));
		Main.main(new String[0]);

		List<String> printed = out.toString(StandardCharsets.UTF_8).lines().toList();
		assertTrue(printed.contains("[0] sound cancelled minecraft:music.menu"), printed.toString());
		assertTrue(printed.contains("[1] hud 8,8 NewMusic Debug (F7)"), printed.toString());
		// Exactly one bad command is expected; the exception text in parentheses is cut off before
		// comparing.
		assertEquals(List.of("[1] bad command: screen NoSuchScreen"),
			printed.stream().filter(line -> line.contains("bad command")).map(line -> line.replaceFirst(" \\(.*", "")).toList());
		assertTrue(printed.contains("[3] hud 8,32 Master slider: 50%"), printed.toString());
		// In Vanilla mode the same music command plays, and the sound's own volume stays 1.0 while
		// the slider reads 50%.
		assertTrue(printed.contains("[3] sound playing minecraft:music.menu music volume 1.0000"), printed.toString());
	}
}
