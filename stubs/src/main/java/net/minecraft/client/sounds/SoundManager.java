// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Knows the sound events of every assets/<namespace>/sounds.json in the class folders, and plays
 * no audio: a sound that starts is active until it is stopped, stops itself, or has played for
 * PLAY_TICKS, which stands in for its audio reaching the end. Every start and end is printed.
 */
public class SoundManager {
	public static final WeighedSoundEvents INTENTIONALLY_EMPTY_SOUND_EVENT = new WeighedSoundEvents(List.of());
	private static final int PLAY_TICKS = 200;

	private final Map<Identifier, WeighedSoundEvents> events = new HashMap<>();
	/** Each playing sound with the ticks it has played. */
	private final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();

	public SoundManager() {
		ClassLoader loader = SoundManager.class.getClassLoader();
		try {
			for (URL assets : Collections.list(loader.getResources("assets"))) {
				if (!"file".equals(assets.getProtocol())) {
					continue;
				}
				try (Stream<Path> namespaces = Files.list(Path.of(assets.toURI()))) {
					for (Path namespace : namespaces.toList()) {
						Path soundsJson = namespace.resolve("sounds.json");
						if (Files.isRegularFile(soundsJson)) {
							load(loader, namespace.getFileName().toString(), soundsJson);
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot read the sound events", e);
		}
	}

	private void load(ClassLoader loader, String namespace, Path soundsJson) throws IOException {
		JsonObject root;
		try (Reader reader = Files.newBufferedReader(soundsJson, StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(reader).getAsJsonObject();
		}
		for (Map.Entry<String, JsonElement> event : root.entrySet()) {
			List<Identifier> files = new ArrayList<>();
			for (JsonElement sound : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
				String name = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
				Identifier file = Identifier.parse(name);
				if (loader.getResource("assets/" + file.getNamespace() + "/sounds/" + file.getPath() + ".ogg") != null) {
					files.add(file);
				}
			}
			events.put(Identifier.fromNamespaceAndPath(namespace, event.getKey()), new WeighedSoundEvents(files));
		}
	}

	public WeighedSoundEvents getSoundEvent(Identifier id) {
		return events.get(id);
	}

	/** Runs the mods' head injections first, as the loader applies them; one may cancel the sound. */
	public SoundEngine.PlayResult play(SoundInstance sound) {
		CallbackInfoReturnable<SoundEngine.PlayResult> head = Main.runHeadInjections(SoundManager.class, "play", sound);
		if (head.isCancelled()) {
			Minecraft.getInstance().print("sound cancelled " + sound.getIdentifier());
			return head.getReturnValue();
		}
		WeighedSoundEvents event = events.get(sound.getIdentifier());
		if (event == null || event.sounds().isEmpty()) {
			return SoundEngine.PlayResult.NOT_STARTED;
		}
		playing.put(sound, 0);
		Minecraft.getInstance().print("sound start " + describe(sound));
		return SoundEngine.PlayResult.STARTED;
	}

	public void stop(SoundInstance sound) {
		if (playing.remove(sound) != null) {
			Minecraft.getInstance().print("sound end " + sound.getIdentifier());
		}
	}

	public boolean isActive(SoundInstance sound) {
		return playing.containsKey(sound);
	}

	/** Run once a client tick, unless paused. */
	public void tick() {
		for (SoundInstance sound : List.copyOf(playing.keySet())) {
			if (sound instanceof AbstractTickableSoundInstance tickable) {
				tickable.tick();
				if (tickable.isStopped()) {
					stop(sound);
					continue;
				}
			}
			if (playing.merge(sound, 1, Integer::sum) >= PLAY_TICKS) {
				stop(sound);
			}
		}
	}

	/** For the host: the sounds playing now, oldest first. */
	public Set<SoundInstance> playing() {
		return Collections.unmodifiableSet(playing.keySet());
	}

	public static String describe(SoundInstance sound) {
		return sound.getIdentifier() + " " + sound.getSource().getName() + " volume " + String.format(Locale.ROOT, "%.4f", sound.getVolume());
	}
}
