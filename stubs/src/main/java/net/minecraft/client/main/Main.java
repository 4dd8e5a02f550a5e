// Plain stand-in for the game's start and for Fabric Loader with the part of Mixin the mod uses, not their code: it does the host's part so the mod can be tried here.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.biome.Biome;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Starts the mods named by every fabric.mod.json on the class path, opens the title screen, then
 * acts on one command a line from standard input (# starts a comment), as listed in the README.
 */
public final class Main {
	/** The handlers of the mods' @Inject at HEAD, by target class and method name. */
	private static final Map<String, List<HeadInjection>> HEAD_INJECTIONS = new HashMap<>();

	/** One @Inject handler with the instance of its mixin class that it runs on. */
	private record HeadInjection(Object mixin, Method handler) {
	}

	private Main() {
	}

	public static void main(String[] args) throws IOException {
		initializeMods();
		Minecraft.getInstance().gui.setScreen(new TitleScreen());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			execute(line);
		}
	}

	/**
	 * As Fabric Loader does: applies every mod's mixin configs, then calls every "main" entrypoint's
	 * onInitialize, then every "client" one's.
	 */
	public static void initializeMods() throws IOException {
		List<JsonObject> entrypoints = new ArrayList<>();
		for (URL metadata : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
			JsonObject mod = read(metadata);
			entrypoints.add(mod.getAsJsonObject("entrypoints"));
			for (JsonElement config : entries(mod, "mixins")) {
				applyMixins(read(Main.class.getClassLoader().getResource(config.getAsString())));
			}
		}
		for (JsonObject mod : entrypoints) {
			for (JsonElement name : entries(mod, "main")) {
				((ModInitializer) create(name.getAsString())).onInitialize();
			}
		}
		for (JsonObject mod : entrypoints) {
			for (JsonElement name : entries(mod, "client")) {
				((ClientModInitializer) create(name.getAsString())).onInitializeClient();
			}
		}
	}

	private static JsonObject read(URL json) throws IOException {
		try (Reader reader = new InputStreamReader(json.openStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	/**
	 * Only the part of Mixin that this mod uses: each @Inject at HEAD of a config's "mixins" and
	 * "client" classes is recorded against its @Mixin target and method, for runHeadInjections.
	 */
	private static void applyMixins(JsonObject config) throws IOException {
		for (String list : List.of("mixins", "client")) {
			for (JsonElement name : entries(config, list)) {
				Object mixin = create(config.get("package").getAsString() + "." + name.getAsString());
				List<String> targets = mixinTargets(mixin.getClass());
				for (Method handler : mixin.getClass().getDeclaredMethods()) {
					Inject inject = handler.getAnnotation(Inject.class);
					if (inject != null && Stream.of(inject.at()).anyMatch(at -> "HEAD".equals(at.value()))) {
						handler.setAccessible(true);
						for (String target : targets) {
							for (String method : inject.method()) {
								HEAD_INJECTIONS.computeIfAbsent(target + "." + method, key -> new ArrayList<>()).add(new HeadInjection(mixin, handler));
							}
						}
					}
				}
			}
		}
	}

	/** @Mixin is kept in the class file only, so its targets are read there with ASM, as Mixin does. */
	private static List<String> mixinTargets(Class<?> mixin) throws IOException {
		ClassNode node = new ClassNode();
		try (InputStream in = mixin.getClassLoader().getResourceAsStream(Type.getInternalName(mixin) + ".class")) {
			new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
		}
		List<String> targets = new ArrayList<>();
		for (AnnotationNode annotation : node.invisibleAnnotations) {
			if (Type.getDescriptor(Mixin.class).equals(annotation.desc)) {
				// Its values alternate names and values; "value" holds the target classes.
				for (int i = 0; i < annotation.values.size(); i += 2) {
					if ("value".equals(annotation.values.get(i))) {
						((List<?>) annotation.values.get(i + 1)).forEach(target -> targets.add(((Type) target).getClassName()));
					}
				}
			}
		}
		return targets;
	}

	/**
	 * Runs the head injections recorded for the target's method with its arguments, each on its
	 * mixin's instance, until one cancels; the method returns the callback's value if so.
	 */
	public static <R> CallbackInfoReturnable<R> runHeadInjections(Class<?> target, String method, Object... args) {
		CallbackInfoReturnable<R> callback = new CallbackInfoReturnable<>(method, true);
		Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
		handlerArgs[args.length] = callback;
		for (HeadInjection injection : HEAD_INJECTIONS.getOrDefault(target.getName() + "." + method, List.of())) {
			if (callback.isCancelled()) {
				break;
			}
			try {
				injection.handler().invoke(injection.mixin(), handlerArgs);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot run the head injection " + injection.handler(), e);
			}
		}
		return callback;
	}

	private static JsonArray entries(JsonObject entrypoints, String kind) {
		return entrypoints != null && entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray();
	}

	private static Object create(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + className, e);
		}
	}

	/** One command; a bad one prints a line saying so. */
	public static void execute(String line) {
		Minecraft minecraft = Minecraft.getInstance();
		String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
		try {
			switch (words[0]) {
				case "" -> {
				}
				case "tick" -> {
					for (int i = Integer.parseInt(words[1]); i > 0; i--) {
						minecraft.tick();
					}
				}
				case "screen" -> minecraft.gui.setScreen("none".equals(words[1]) ? null : (Screen) create(Main.class.getName() + "$" + words[1]));
				case "join" -> {
					Set<TagKey<Biome>> tags = Stream.of(words).skip(2).map(tag -> new TagKey<Biome>(Identifier.parse(tag))).collect(Collectors.toSet());
					minecraft.joinLevel(new ClientLevel(new Holder<>(new ResourceKey<>(Identifier.parse(words[1])), tags)));
				}
				case "leave" -> minecraft.leaveLevel();
				case "spawn" -> minecraft.level.addEntity(spawn(minecraft.level, words[1],
					Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
				case "time" -> minecraft.level.setClockTime(Long.parseLong(words[1]));
				case "weather" -> {
					switch (words[1]) {
						case "clear" -> minecraft.level.setWeather(false, false);
						case "rain" -> minecraft.level.setWeather(true, false);
						case "thunder" -> minecraft.level.setWeather(true, true);
						default -> throw new IllegalArgumentException("no weather " + words[1]);
					}
				}
				case "volume" -> minecraft.options.setSoundSourceVolume(SoundSource.valueOf(words[1].toUpperCase(Locale.ROOT)), Float.parseFloat(words[2]));
				case "pause" -> minecraft.setPaused(true);
				case "unpause" -> minecraft.setPaused(false);
				case "press" -> minecraft.pressKey(switch (words[1]) {
					case "F6" -> InputConstants.KEY_F6;
					case "F7" -> InputConstants.KEY_F7;
					default -> throw new IllegalArgumentException("no key " + words[1]);
				});
				case "music" -> minecraft.getMusicManager().startPlaying();
				case "hud" -> minecraft.renderHud();
				case "sounds" -> {
					for (SoundInstance sound : minecraft.getSoundManager().playing()) {
						minecraft.print("sound playing " + SoundManager.describe(sound));
					}
				}
				default -> throw new IllegalArgumentException("no such command");
			}
		} catch (RuntimeException e) {
			minecraft.print("bad command: " + line.trim() + " (" + e + ")");
		}
	}

	private static Entity spawn(ClientLevel level, String kind, double x, double y, double z) {
		return switch (kind) {
			case "monster" -> new Monster(level, x, y, z);
			case "animal" -> new Animal(level, x, y, z);
			case "water_animal" -> new WaterAnimal(level, x, y, z);
			case "ambient" -> new AmbientCreature(level, x, y, z);
			case "other" -> new Entity(level, x, y, z);
			default -> throw new IllegalArgumentException("no kind " + kind);
		};
	}

	// The screens the host can show, known to the mod by their simple names.
	public static final class TitleScreen extends Screen {
	}

	public static final class SelectWorldScreen extends Screen {
	}

	public static final class JoinMultiplayerScreen extends Screen {
	}

	public static final class RealmsMainScreen extends Screen {
	}

	public static final class ConnectScreen extends Screen {
	}

	public static final class LevelLoadingScreen extends Screen {
	}

	public static final class ReceivingLevelScreen extends Screen {
	}

	public static final class ProgressScreen extends Screen {
	}

	public static final class GenericDirtMessageScreen extends Screen {
	}
}
