package com.alberia.newmusic;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Test helper that plays the host: it starts the mod once a JVM (each test class gets its own),
 * ticks the stand-in client and reads back what it printed.
 */
final class Client {
	static final Minecraft MC = Minecraft.getInstance();
	static final int F6 = 295;
	static final int F7 = 296;
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

	static {
		System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
		NewMusicMod mod = new NewMusicMod();
		mod.onInitialize();
		mod.onInitializeClient();
	}

	private Client() {
	}

	/** The lines printed since the last call, without their tick count. */
	static List<String> printed() {
		List<String> lines = new ArrayList<>();
		for (String line : OUT.toString(StandardCharsets.UTF_8).split("\n")) {
			if (!line.isEmpty()) {
				lines.add(line.substring(line.indexOf("] ") + 2));
			}
		}
		OUT.reset();
		return lines;
	}

	static List<String> tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			MC.tick();
		}
		return printed();
	}

	static List<String> press(int key) {
		MC.pressKey(key);
		return tick(1);
	}

	/** The texts of one HUD frame, each as "x,y text". */
	static List<String> hud() {
		printed();
		MC.renderHud();
		return printed().stream().map(line -> line.substring("hud ".length())).toList();
	}

	/** The text of the overlay line that starts with the label, or null. */
	static String overlay(String label) {
		return hud().stream().map(line -> line.substring(line.indexOf(' ') + 1)).filter(text -> text.startsWith(label)).findFirst().orElse(null);
	}
}
