package com.alberia.newmusic;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Test helper that plays the host: it starts the mod from its fabric.mod.json once a JVM (each
 * test class gets its own), drives the stand-in client and reads back what it printed.
 */
final class Client {
	static final Minecraft MC = Minecraft.getInstance();
	static final int F6 = InputConstants.KEY_F6;
	static final int F7 = InputConstants.KEY_F7;
	/** Far more ticks than any roll in these tests needs to pass. */
	static final int PATIENCE = 200_000;
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

	static {
		System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
		try {
			Main.initializeMods();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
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

	/** Ticks until a newmusic sound starts, returning the line that printed it. */
	static String tickUntilStart() {
		for (int i = 0; i < PATIENCE; i++) {
			for (String line : tick(1)) {
				if (line.startsWith("sound start newmusic:")) {
					return line;
				}
			}
		}
		throw new AssertionError("no newmusic sound started");
	}

	/**
	 * Ticks until a track from the named roll starts (the overlay must be on), returning its id.
	 * The overlay's "Last attempt" and "SE last attempt" lines name the roll that started it.
	 */
	static String tickUntilPlaying(String roll) {
		for (int i = 0; i < 1000; i++) {
			String id = tickUntilStart().split(" ")[2].substring("newmusic:".length());
			if (hud().stream().anyMatch(line -> line.endsWith("ast attempt: " + roll + ": playing " + id))) {
				return id;
			}
		}
		throw new AssertionError("no " + roll + " track started");
	}

	/** Ticks until the overlay shows a line starting with the text, and returns it. */
	static String tickUntilOverlay(String text) {
		for (int i = 0; i < PATIENCE; i++) {
			tick(1);
			String line = overlay(text);
			if (line != null) {
				return line;
			}
		}
		throw new AssertionError("the overlay never showed " + text);
	}

	/** The host's "join" command: a new level with one biome everywhere, such as "minecraft:frozen_river". */
	static ClientLevel join(String biome) {
		Main.execute("join " + biome);
		return MC.level;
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
