/*
 * Plays custom songs and short sound effects on the client in place of vanilla music, picked at
 * random from pools chosen by the current biome, by the mix of nearby mobs, or from a neutral pool
 * usable in menus too. init registers two key mappings, an end-of-tick listener and a HUD element;
 * each unpaused tick onClientTick detects screen and world transitions, runs
 * tickSoundEffectScheduler, then runs its own song rolls on one- and five-second timers.
 * tryStartSong and tryStartSoundEffect filter a playlist by per-id reuse cooldowns, roll a chance,
 * and play a FadeInSoundInstance tracked as an ActiveTrack. The two channels exclude each other:
 * an active song or its post-play cooldown blocks sound effects, and the reverse.
 * shouldCancelSound answers, for the current mode, whether a given sound should be suppressed.
 */
package com.alberia.newmusic.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.slf4j.Logger;

public final class ClientMusicController {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * One shared generator serves both the chance rolls and the uniform pick of which candidate
	 * plays.
	 */
	private static final RandomSource RANDOM = RandomSource.create();

	/**
	 * Both key mappings below are filed under this one category, registered under the newmusic
	 * namespace.
	 */
	private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("newmusic", "newmusic"));
	/**
	 * Defaults to F6. Clicks are drained in handleKeybinds, and each one flips between the
	 * NewMusic and vanilla modes.
	 */
	private static final KeyMapping TOGGLE_MODE_KEY = new KeyMapping(
		"key.newmusic.toggle_mode",
		InputConstants.Type.KEYSYM,
		InputConstants.KEY_F6,
		KEY_CATEGORY
	);
	/**
	 * Defaults to F7. Each click toggles the top-left debug overlay and shows an ON/OFF message.
	 */
	private static final KeyMapping TOGGLE_DEBUG_KEY = new KeyMapping(
		"key.newmusic.toggle_debug",
		InputConstants.Type.KEYSYM,
		InputConstants.KEY_F7,
		KEY_CATEGORY
	);

	/**
	 * Every timer and cooldown here is counted in scheduler ticks, so seconds are multiplied by
	 * this. The remaining-time labels divide by it again.
	 */
	private static final int TICKS_PER_SECOND = 20;
	/**
	 * Post-play cooldowns for sound effects. When an effect ends on its own, new effects and new
	 * songs are both blocked for this long (biome: 200 ticks; entity and neutral: 100 ticks).
	 */
	private static final int SE_BIOME_POST_COOLDOWN_TICKS = 10 * TICKS_PER_SECOND;
	private static final int SE_ENTITY_POST_COOLDOWN_TICKS = 5 * TICKS_PER_SECOND;
	private static final int SE_NEUTRAL_POST_COOLDOWN_TICKS = 5 * TICKS_PER_SECOND;
	/**
	 * Per-id reuse block for sound effects: once an effect ends, that same id cannot be chosen
	 * again for 1200 ticks.
	 */
	private static final int SE_REUSE_COOLDOWN_TICKS = 60 * TICKS_PER_SECOND;
	/**
	 * Post-play cooldowns for songs, stored on the ActiveTrack at start and applied when the song
	 * ends on its own: 400 ticks after a biome song, 600 after an entity or neutral song.
	 */
	private static final int BIOME_POST_COOLDOWN_TICKS = 20 * TICKS_PER_SECOND;
	private static final int ENTITY_POST_COOLDOWN_TICKS = 30 * TICKS_PER_SECOND;
	private static final int NEUTRAL_POST_COOLDOWN_TICKS = 30 * TICKS_PER_SECOND;
	/**
	 * Per-id reuse block for songs: 2400 ticks after a song ends, its id becomes a candidate
	 * again.
	 */
	private static final int SONG_REUSE_COOLDOWN_TICKS = 2 * 60 * TICKS_PER_SECOND;
	/**
	 * How long a freshly started sound may still report inactive before it is counted as failed to
	 * start (300 ticks).
	 */
	private static final int TRACK_STARTUP_CONFIRM_TIMEOUT_TICKS = 15 * TICKS_PER_SECOND;
	/**
	 * The top-right message stays for 80 ticks. The countdown runs even while the game is paused.
	 */
	private static final int MODE_MESSAGE_TICKS = 4 * TICKS_PER_SECOND;
	/**
	 * FadeInSoundInstance ramps from 20% to full volume over these 100 ticks.
	 */
	private static final int FADE_IN_TICKS = 5 * TICKS_PER_SECOND;
	/**
	 * Length of the fade-out on a world/menu transition. The same span is also the minimum block
	 * on new starts after such a transition.
	 */
	private static final int CONTEXT_SWITCH_FADE_OUT_TICKS = 5 * TICKS_PER_SECOND;
	/**
	 * A change in the time-of-day volume scale glides to its new value over 400 ticks instead of
	 * jumping.
	 */
	private static final int VOLUME_SLIDE_TICKS = 20 * TICKS_PER_SECOND;
	/**
	 * Clock time is reduced modulo this to get a position within the day for the volume table.
	 */
	private static final long DAY_CYCLE_TICKS = 24000L;

	/**
	 * Per-roll chances. A roll plays only when nextDouble() is below the chance, so 0.04 means
	 * about 4% of the five-second neutral rolls pass while in a world.
	 */
	private static final double NEUTRAL_IN_WORLD_CHANCE = 0.04D;
	private static final double NEUTRAL_NON_WORLD_CHANCE = 0.07D;
	private static final double SE_BIOME_CHANCE = 0.03D;
	private static final double SE_ENTITY_CHANCE = 0.01D;
	private static final double SE_NEUTRAL_IN_WORLD_CHANCE = 0.01D;
	private static final double SE_NEUTRAL_NON_WORLD_CHANCE = 0.05D;
	/**
	 * Volume scale used when no level is loaded, such as on the title screen.
	 */
	private static final float NON_WORLD_NEUTRAL_VOLUME_SCALE = 0.8F;
	/**
	 * Weather bonuses are added to the time-of-day scale, and the sum is capped at 1.0. Thunder
	 * takes priority over rain; the two never stack.
	 */
	private static final float THUNDER_VOLUME_BONUS = 0.3F;
	private static final float RAIN_VOLUME_BONUS = 0.1F;
	private static final float DEFAULT_VOLUME = 1.0F;
	private static final float HOSTILE_VOLUME = 1.0F;
	/**
	 * Songs and effects play on the MASTER source, so the vanilla Music slider does not scale
	 * them. A MASTER slider at 0% stops both channels and halts all rolls.
	 */
	private static final SoundSource CUSTOM_SONG_SOURCE = SoundSource.MASTER;

	/**
	 * Allowlist of song ids. songs() and addSongIfAvailable drop any id absent here, so removing
	 * an id from this set removes it from every playlist without editing the playlists themselves.
	 */
	private static final Set<String> AVAILABLE_SONGS = Set.of(
		"bridges_1", "bridges_2", "bridges_3", "bridges_4",
		"chord_3", "chord_5", "chord_7", "chord_9",
		"fret_1", "fret_2", "fret_3", "fret_4",
		"the_administration_1", "the_administration_2", "the_administration_3", "the_administration_4",
		"the_administration_5", "the_administration_6", "the_administration_7",
		"lava_1", "lava_2", "lava_3", "lava_4",
		"solus_1", "solus_2",
		"agitatus_1", "agitatus_2", "agitatus_3", "agitatus_4", "agitatus_5",
		"agitatus_6", "agitatus_7", "agitatus_8", "agitatus_9"
	);

	/**
	 * Biome song groups. getBiomeSongs merges whichever groups apply into one ordered,
	 * de-duplicated list.
	 */
	private static final List<String> BIOME_PRIMARY = songs(
		"bridges_3", "bridges_4", "chord_5", "the_administration_2",
		"the_administration_6", "the_administration_7", "the_administration_4"
	);
	private static final List<String> BIOME_SECONDARY = songs(
		"chord_5", "chord_7", "chord_9", "fret_1", "fret_2", "fret_3",
		"fret_4", "the_administration_2", "the_administration_3"
	);
	private static final List<String> BIOME_SWAMP_OCEAN = songs(
		"chord_3", "bridges_1", "bridges_2", "bridges_3"
	);
	private static final List<String> BIOME_MOUNTAIN = songs(
		"bridges_2", "chord_9", "fret_1", "fret_2", "fret_3",
		"the_administration_1", "the_administration_2", "the_administration_7"
	);

	/**
	 * Entity pools. Which one is used depends on whether evaluateEntityMix finds hostile or
	 * passive mobs at 70% or more of the nearby count.
	 */
	private static final List<String> ENTITY_HOSTILE = songs(
		"bridges_1", "bridges_2", "chord_9", "fret_3",
		"lava_1", "lava_2", "solus_2",
		"the_administration_1", "the_administration_4", "the_administration_7",
		"agitatus_1", "agitatus_3", "agitatus_5", "agitatus_6"
	);
	private static final List<String> ENTITY_PASSIVE = songs(
		"bridges_3", "bridges_4", "chord_5", "chord_7",
		"lava_3", "lava_4", "solus_1",
		"fret_1", "fret_2",
		"the_administration_2", "the_administration_3", "the_administration_5", "the_administration_6",
		"agitatus_2", "agitatus_4", "agitatus_7", "agitatus_8", "agitatus_9"
	);
	/**
	 * Neutral pool, used in a world, outside a world, and for the guaranteed startup song.
	 */
	private static final List<String> NEUTRAL = songs(
		"bridges_2", "bridges_4", "chord_5",
		"lava_1", "lava_2", "lava_3", "lava_4",
		"solus_1", "solus_2",
		"fret_1", "fret_3",
		"the_administration_2", "the_administration_6", "the_administration_7",
		"agitatus_2", "agitatus_4", "agitatus_5", "agitatus_7", "agitatus_8", "agitatus_9"
	);

	/**
	 * Allowlist of sound-effect ids. seSongs and addSoundEffectsIfAvailable filter against it,
	 * just as AVAILABLE_SONGS does for songs.
	 */
	private static final Set<String> AVAILABLE_SOUND_EFFECTS = Set.of(
		"admin_1_se", "admin_2_se", "admin_2_se_2", "admin_2_se_3", "admin_3_se", "admin_4_se",
		"admin_5_se", "admin_6_se", "admin_7_se", "admin_7_se_2", "admin_se",
		"bridges_1_se", "bridges_2_se", "bridges_3_se", "bridges_3_se_2", "bridges_3_se_3",
		"bridges_4_se", "bridges_4_se_2",
		"chord_3_se", "chord_5_se", "chord_5_se_2", "chord_5_se_3", "chord_7_se", "chord_9_se",
		"fret_1_se", "fret_2_se", "fret_2_se_2", "fret_3_se", "fret_3_se_2", "fret_4_se",
		"lava_1_se", "lava_1_se_2",
		"lava_2_se", "lava_2_se_2", "lava_2_se_3", "lava_2_se_4",
		"lava_3_se", "lava_3_se_2", "lava_3_se_3",
		"lava_4_se", "lava_4_se_2", "lava_4_se_3",
		"solus_1_se", "solus_1_se_2", "solus_1_se_3",
		"solus_2_se", "solus_2_se_2", "solus_2_se_3",
		"agitatus_1_se", "agitatus_1_se_2", "agitatus_1_se_3",
		"agitatus_2_se", "agitatus_2_se_2", "agitatus_2_se_3",
		"agitatus_3_se", "agitatus_3_se_2", "agitatus_3_se_3", "agitatus_3_se_4", "agitatus_3_se_5",
		"agitatus_4_se", "agitatus_4_se_2", "agitatus_4_se_3", "agitatus_4_se_4",
		"agitatus_5_se", "agitatus_5_se_2",
		"agitatus_6_se", "agitatus_6_se_2", "agitatus_6_se_3", "agitatus_6_se_4", "agitatus_6_se_5", "agitatus_6_se_6",
		"agitatus_7_se",
		"agitatus_8_se", "agitatus_8_se_2", "agitatus_8_se_3", "agitatus_8_se_4",
		"agitatus_9_se", "agitatus_9_se_2", "agitatus_9_se_3", "agitatus_9_se_4"
	);
	/**
	 * Sound-effect groups by biome family. getBiomeSoundEffects merges them together with
	 * per-biome extras.
	 */
	private static final List<String> SE_BIOME_CAVE_NETHER = seSongs(
		"admin_2_se_3", "admin_2_se", "admin_4_se", "admin_7_se", "admin_7_se_2", "admin_se",
		"bridges_3_se_2", "bridges_3_se_3", "bridges_4_se",
		"chord_3_se", "chord_5_se_3", "chord_9_se"
	);
	private static final List<String> SE_BIOME_OCEAN_PLAINS = seSongs(
		"fret_4_se", "admin_1_se", "admin_3_se", "admin_5_se", "admin_6_se",
		"bridges_2_se", "bridges_4_se", "bridges_4_se_2",
		"chord_5_se", "chord_5_se_3", "chord_9_se"
	);
	private static final List<String> SE_BIOME_MOUNTAIN_END = seSongs(
		"fret_2_se_2", "fret_2_se", "fret_3_se_2", "fret_3_se",
		"admin_1_se", "admin_2_se_2", "admin_2_se_3", "admin_2_se", "admin_5_se", "admin_7_se", "admin_7_se_2", "admin_se",
		"bridges_1_se", "bridges_2_se", "bridges_3_se", "bridges_3_se_3", "bridges_4_se",
		"chord_3_se", "chord_5_se", "chord_5_se_2", "chord_7_se", "chord_9_se"
	);
	private static final List<String> SE_BIOME_FOREST_RIVER = seSongs(
		"fret_1_se", "fret_4_se", "admin_2_se_2", "admin_3_se", "admin_5_se", "admin_6_se",
		"bridges_3_se", "bridges_4_se", "bridges_4_se_2", "chord_5_se_2", "chord_9_se"
	);
	/**
	 * Sound-effect pools for hostile-dominant and passive-dominant surroundings.
	 */
	private static final List<String> SE_ENTITY_HOSTILE = seSongs(
		"fret_3_se_2", "admin_1_se", "admin_2_se_3", "admin_2_se", "admin_4_se", "admin_se",
		"bridges_2_se", "bridges_3_se_3", "chord_5_se_2", "solus_2_se", "solus_2_se_2", "solus_2_se_3",
		"lava_1_se", "lava_1_se_2",
		"lava_2_se", "lava_2_se_2", "lava_2_se_3", "lava_2_se_4",
		"agitatus_1_se", "agitatus_1_se_2", "agitatus_1_se_3",
		"agitatus_3_se", "agitatus_3_se_2", "agitatus_3_se_3", "agitatus_3_se_4", "agitatus_3_se_5",
		"agitatus_5_se", "agitatus_5_se_2",
		"agitatus_6_se", "agitatus_6_se_2", "agitatus_6_se_3", "agitatus_6_se_4", "agitatus_6_se_5", "agitatus_6_se_6"
	);
	private static final List<String> SE_ENTITY_PASSIVE = seSongs(
		"fret_1_se", "fret_4_se", "admin_2_se", "admin_3_se", "admin_5_se", "admin_6_se",
		"bridges_4_se_2", "chord_5_se", "chord_5_se_3", "chord_7_se",
		"solus_1_se", "solus_1_se_2", "solus_1_se_3",
		"lava_3_se", "lava_3_se_2", "lava_3_se_3",
		"lava_4_se", "lava_4_se_2", "lava_4_se_3",
		"agitatus_2_se", "agitatus_2_se_2", "agitatus_2_se_3",
		"agitatus_4_se", "agitatus_4_se_2", "agitatus_4_se_3", "agitatus_4_se_4",
		"agitatus_7_se",
		"agitatus_8_se", "agitatus_8_se_2", "agitatus_8_se_3", "agitatus_8_se_4",
		"agitatus_9_se", "agitatus_9_se_2", "agitatus_9_se_3", "agitatus_9_se_4"
	);
	/**
	 * Neutral sound-effect pool, rolled every three seconds both in and out of a world.
	 */
	private static final List<String> SE_NEUTRAL = seSongs(
		"fret_2_se_2", "fret_2_se", "fret_3_se_2", "fret_3_se",
		"admin_2_se_3", "admin_7_se", "admin_7_se_2", "admin_se",
		"bridges_1_se", "bridges_2_se", "bridges_3_se", "bridges_3_se_3",
		"chord_3_se", "chord_5_se", "chord_7_se", "chord_9_se",
		"lava_1_se", "lava_1_se_2",
		"lava_2_se", "lava_2_se_2", "lava_2_se_3", "lava_2_se_4",
		"lava_3_se", "lava_3_se_2", "lava_3_se_3",
		"lava_4_se", "lava_4_se_2", "lava_4_se_3",
		"solus_1_se", "solus_1_se_2", "solus_1_se_3",
		"solus_2_se", "solus_2_se_2", "solus_2_se_3",
		"agitatus_2_se", "agitatus_2_se_2", "agitatus_2_se_3",
		"agitatus_4_se", "agitatus_4_se_2", "agitatus_4_se_3", "agitatus_4_se_4",
		"agitatus_5_se", "agitatus_5_se_2",
		"agitatus_7_se",
		"agitatus_8_se", "agitatus_8_se_2", "agitatus_8_se_3", "agitatus_8_se_4",
		"agitatus_9_se", "agitatus_9_se_2", "agitatus_9_se_3", "agitatus_9_se_4"
	);

	/**
	 * Maps an id to the scheduler tick at which it may play again. An entry is written when a
	 * track ends and is cleared only on a level change. Stale entries do no harm, because
	 * availability is a simple tick comparison.
	 */
	private static final Map<String, Long> SONG_COOLDOWNS = new HashMap<>();
	private static final Map<String, Long> SOUND_EFFECT_COOLDOWNS = new HashMap<>();

	/**
	 * The song currently playing or fading out. While set, it blocks new song rolls and all
	 * sound-effect rolls.
	 */
	private static ActiveTrack activeTrack;
	/**
	 * The sound effect currently playing or fading out. While set, it blocks song rolls and
	 * further effect rolls.
	 */
	private static ActiveTrack activeSoundEffectTrack;
	/**
	 * No song may start before this tick. Writers use Math.max, so a shorter new cooldown never
	 * cuts an existing longer one.
	 */
	private static long noSongUntilTick;
	/**
	 * No sound effect may start before this tick. It is raised with Math.max in the same way as
	 * noSongUntilTick.
	 */
	private static long noSoundEffectUntilTick;

	/**
	 * Zero means unscheduled and makes the next unpaused tick roll at once. A scheduled value is
	 * always at least 1, because schedulerTick is at least 1 whenever one is set.
	 */
	private static long nextSecondRollTick;
	/**
	 * Next tick for the five-second neutral song roll. Zero means unscheduled, as with
	 * nextSecondRollTick.
	 */
	private static long nextFiveSecondRollTick;
	/**
	 * Sound-effect counterparts of the roll timers: one-second biome/entity rolls and three-second
	 * neutral rolls, with zero meaning unscheduled.
	 */
	private static long nextSeSecondRollTick;
	private static long nextSeThreeSecondRollTick;
	/**
	 * Starts at 0, so the first unpaused tick outside a world tries the startup song. Each failed
	 * attempt pushes this one second ahead.
	 */
	private static long nextStartupNeutralAttemptTick;
	/**
	 * Counts only unpaused ticks. Every cooldown and timer is measured against it, so pausing
	 * freezes all of them.
	 */
	private static long schedulerTick;
	/**
	 * Compared by identity with minecraft.level. Any new level object, including one after a
	 * dimension change, triggers resetRollStateForNewLevel.
	 */
	private static ClientLevel trackedLevel;
	/**
	 * Last-tick flags used to detect rising edges, so each transition is handled once rather than
	 * on every tick it holds.
	 */
	private static boolean wasInWorldLastTick;
	private static boolean wasWorldJoinLoadingLastTick;
	private static boolean wasListNavigationScreenLastTick;
	/**
	 * Set after the startup neutral song plays. Nothing here clears it, so the guaranteed startup
	 * song plays at most once per client session.
	 */
	private static boolean startupNeutralPlayed;

	private static MusicMode musicMode = MusicMode.NEW_MUSIC;
	private static boolean debugOverlayEnabled;
	/**
	 * Shown top-right while modeMessageTicks is positive.
	 */
	private static Component modeMessage = Component.empty();
	private static int modeMessageTicks;
	/**
	 * Human-readable status strings. Only the debug overlay reads them; they never steer
	 * scheduling.
	 */
	private static String lastAttemptSummary = "None";
	private static String biomeRollStatus = "Waiting...";
	private static String entityRollStatus = "Waiting...";
	private static String neutralRollStatus = "Waiting...";
	private static String seLastAttemptSummary = "None";
	private static String seBiomeRollStatus = "Waiting...";
	private static String seEntityRollStatus = "Waiting...";
	private static String seNeutralRollStatus = "Waiting...";
	/**
	 * Makes init idempotent, so repeated calls do not register duplicate keys, listeners or HUD
	 * elements.
	 */
	private static boolean initialized;

	private ClientMusicController() {
	}

	/**
	 * Registers both key mappings, hooks onClientTick to the end of every client tick, and adds
	 * the overlay as the last HUD element so it draws above earlier ones.
	 */
	public static void init() {
		if (initialized) {
			return;
		}

		initialized = true;

		KeyMappingHelper.registerKeyMapping(TOGGLE_MODE_KEY);
		KeyMappingHelper.registerKeyMapping(TOGGLE_DEBUG_KEY);

		ClientTickEvents.END_CLIENT_TICK.register(ClientMusicController::onClientTick);

		HudElementRegistry.addLast(
			Identifier.fromNamespaceAndPath("newmusic", "newmusic_debug_overlay"),
			(graphics, tickDelta) -> onRenderGui(graphics)
		);
	}

	/**
	 * In NEW_MUSIC mode this returns true only for minecraft-namespace sounds on the MUSIC source,
	 * so vanilla music is suppressed while other vanilla sounds pass. In VANILLA mode it returns
	 * true for every newmusic-namespace sound, songs and effects alike. A null sound is never
	 * cancelled.
	 */
	public static boolean shouldCancelSound(SoundInstance sound) {
		if (sound == null) {
			return false;
		}

		String namespace = sound.getIdentifier().getNamespace();

		if (musicMode == MusicMode.NEW_MUSIC) {
			return sound.getSource() == SoundSource.MUSIC && "minecraft".equals(namespace);
		}

		return "newmusic".equals(namespace);
	}

	/**
	 * Runs once per client tick. Order matters: keybinds, pause check, transition detection, level
	 * reset, mode and mute gates, the sound-effect scheduler, and then the song lifecycle and
	 * rolls. Any early return skips the song rolls for that tick.
	 */
	private static void onClientTick(Minecraft minecraft) {
		// Handled before the pause check so the toggles still respond on the pause menu.
		handleKeybinds(minecraft);

		if (modeMessageTicks > 0) {
			modeMessageTicks--;
		}

		// Returning here freezes schedulerTick, so no cooldown or startup timeout advances while
		// paused.
		if (minecraft.isPaused()) {
			return;
		}

		// Incremented before any timer is scheduled, so a scheduled value is never 0, which stays
		// reserved for "unscheduled".
		schedulerTick++;
		LocalPlayer player = minecraft.player;
		ClientLevel level = minecraft.level;
		boolean inWorld = player != null && level != null;
		// Screen checks apply only outside a world; once a player and level exist, both flags are
		// false.
		boolean listNavigationScreen = !inWorld && isListNavigationScreen(minecraft.gui.screen());
		boolean worldJoinLoading = !inWorld && isWorldJoinLoadingScreen(minecraft.gui.screen());
		// Opening a world or server list is treated as leaving the world: a playing song or effect
		// starts fading out once, on the first tick the screen appears.
		if (listNavigationScreen && !wasListNavigationScreenLastTick) {
			handleWorldContextTransition(minecraft, false, schedulerTick);
		}
		wasListNavigationScreenLastTick = listNavigationScreen;
		// A connect or loading screen is treated as entering a world, so menu music starts fading
		// before the world is shown rather than after.
		if (worldJoinLoading && !wasWorldJoinLoadingLastTick) {
			handleWorldContextTransition(minecraft, true, schedulerTick);
		}
		wasWorldJoinLoadingLastTick = worldJoinLoading;

		// The real in-world flip. Tracks already marked as stopping are skipped in
		// handleWorldContextTransition, so an earlier screen edge followed by this one fades them
		// only once.
		boolean contextChanged = inWorld != wasInWorldLastTick;
		if (contextChanged) {
			handleWorldContextTransition(minecraft, inWorld, schedulerTick);
		}
		wasInWorldLastTick = inWorld;

		// A new level resets cooldowns and timers. Leaving a world just forgets the level, so
		// re-entering the same or any world also counts as new.
		if (!inWorld) {
			trackedLevel = null;
		} else if (trackedLevel != level) {
			resetRollStateForNewLevel();
			trackedLevel = level;
		}

		// Vanilla mode stops both channels at once without a fade and skips all rolls. The status
		// strings only inform the overlay.
		if (musicMode == MusicMode.VANILLA) {
			if (activeTrack != null) {
				stopActiveTrack(minecraft);
			}

			if (activeSoundEffectTrack != null) {
				stopActiveSoundEffectTrack(minecraft);
			}

			biomeRollStatus = "Disabled (Vanilla mode)";
			entityRollStatus = "Disabled (Vanilla mode)";
			neutralRollStatus = "Disabled (Vanilla mode)";
			seBiomeRollStatus = "Disabled (Vanilla mode)";
			seEntityRollStatus = "Disabled (Vanilla mode)";
			seNeutralRollStatus = "Disabled (Vanilla mode)";
			return;
		}

		// With the MASTER slider at 0%, any playing track is cut and no roll happens, so a muted
		// client never rolls songs it cannot hear.
		float customSourceVolume = minecraft.options.getSoundSourceVolume(CUSTOM_SONG_SOURCE);
		if (customSourceVolume <= 0.0F) {
			String mutedMessage = CUSTOM_SONG_SOURCE.getName() + " slider is 0%";
			biomeRollStatus = mutedMessage;
			entityRollStatus = mutedMessage;
			neutralRollStatus = mutedMessage;
			seBiomeRollStatus = mutedMessage;
			seEntityRollStatus = mutedMessage;
			seNeutralRollStatus = mutedMessage;
			if (activeTrack != null) {
				stopActiveTrack(minecraft);
			}
			if (activeSoundEffectTrack != null) {
				stopActiveSoundEffectTrack(minecraft);
			}
			return;
		}

		// Lazily schedules any zeroed timer to the current tick, so the first roll after a reset,
		// a mode switch or startup happens on this very tick.
		if (nextSecondRollTick == 0L) {
			nextSecondRollTick = schedulerTick;
		}
		if (nextFiveSecondRollTick == 0L) {
			nextFiveSecondRollTick = schedulerTick;
		}
		if (nextSeSecondRollTick == 0L) {
			nextSeSecondRollTick = schedulerTick;
		}
		if (nextSeThreeSecondRollTick == 0L) {
			nextSeThreeSecondRollTick = schedulerTick;
		}

		// Sound effects are handled before songs on every tick. An effect started here sets
		// activeSoundEffectTrack, so the song branch below reports itself blocked instead of
		// starting a second sound. rollsAllowed is false while a world or server list is open.
		tickSoundEffectScheduler(minecraft, player, level, inWorld, !listNavigationScreen, schedulerTick);

		// Song lifecycle. While a song exists, its state is updated and the roll timers are pushed
		// ahead, so new rolls begin only after it is gone.
		if (activeTrack != null) {
			boolean stillActive = minecraft.getSoundManager().isActive(activeTrack.sound());
			// A just-played sound may not be reported active at once, so inactivity before
			// confirmation is read as "not started yet" until the timeout. For example, a song
			// started at tick 100 and still inactive at tick 350 has elapsed 250 < 300 and keeps
			// waiting; at tick 400 it is dropped as failed.
			if (!activeTrack.confirmedStarted()) {
				if (!stillActive) {
					long startupElapsed = schedulerTick - activeTrack.startedAtTick();
					if (startupElapsed < TRACK_STARTUP_CONFIRM_TIMEOUT_TICKS) {
						String waitingInfo = "Waiting for audio start: " + activeTrack.songId();
						biomeRollStatus = waitingInfo;
						entityRollStatus = waitingInfo;
						neutralRollStatus = waitingInfo;
						nextSecondRollTick = schedulerTick + TICKS_PER_SECOND;
						nextFiveSecondRollTick = schedulerTick + (5 * TICKS_PER_SECOND);
						return;
					}
					// A failed start records no reuse cooldown for the id and blocks songs for
					// only one second, so another roll can soon pick a song again.
					String failedSongId = activeTrack.songId();
					activeTrack = null;
					noSongUntilTick = Math.max(noSongUntilTick, schedulerTick + TICKS_PER_SECOND);
					String failedInfo = "Song failed to start: " + failedSongId + " (retrying)";
					biomeRollStatus = failedInfo;
					entityRollStatus = failedInfo;
					neutralRollStatus = failedInfo;
					nextSecondRollTick = schedulerTick + TICKS_PER_SECOND;
					nextFiveSecondRollTick = schedulerTick + (5 * TICKS_PER_SECOND);
					return;
				}
				// Once seen active, the song is confirmed; any later inactivity means it finished
				// or was stopped.
				activeTrack.setConfirmedStarted(true);
			}
			// On finish, the id gets its two-minute reuse block. The post-song cooldown applies
			// only when the song ended on its own, because a context-switch fade already set its
			// own block when it began.
			if (!stillActive) {
				SONG_COOLDOWNS.put(activeTrack.songId(), schedulerTick + SONG_REUSE_COOLDOWN_TICKS);
				if (!activeTrack.stoppingForContextSwitch()) {
					noSongUntilTick = Math.max(noSongUntilTick, schedulerTick + activeTrack.postSongCooldownTicks());
				}
				activeTrack = null;
			} else {
				String activeInfo;
				if (activeTrack.stoppingForContextSwitch()) {
					activeInfo = "Transition fade-out: " + activeTrack.songId();
				} else {
					activeInfo = "Active: " + activeTrack.songId() + " (no interruption)";
				}
				biomeRollStatus = activeInfo;
				entityRollStatus = activeInfo;
				neutralRollStatus = activeInfo;
			}
			// Pushes both song timers ahead, so the first rolls after a song ends come one and
			// five seconds later.
			nextSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextFiveSecondRollTick = schedulerTick + (5 * TICKS_PER_SECOND);
			return;
		}

		// An active sound effect blocks songs completely; only one channel plays at a time.
		if (activeSoundEffectTrack != null) {
			String blockedInfo = "Blocked by active SE: " + activeSoundEffectTrack.songId();
			biomeRollStatus = blockedInfo;
			entityRollStatus = blockedInfo;
			neutralRollStatus = blockedInfo;
			nextSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextFiveSecondRollTick = schedulerTick + (5 * TICKS_PER_SECOND);
			return;
		}

		if (listNavigationScreen) {
			String blockedInfo = "Suppressed (world/server list open)";
			biomeRollStatus = blockedInfo;
			entityRollStatus = blockedInfo;
			neutralRollStatus = blockedInfo;
			nextSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextFiveSecondRollTick = schedulerTick + (5 * TICKS_PER_SECOND);
			return;
		}

		// Remaining seconds are rounded up: with 21 ticks left, (21 + 19) / 20 gives 2s, and with
		// 20 ticks left it gives 1s.
		if (schedulerTick < noSoundEffectUntilTick) {
			long remain = (noSoundEffectUntilTick - schedulerTick + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
			String blockedInfo = "Blocked by SE cooldown: " + remain + "s";
			biomeRollStatus = blockedInfo;
			entityRollStatus = blockedInfo;
			neutralRollStatus = blockedInfo;
			nextSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextFiveSecondRollTick = schedulerTick + (5 * TICKS_PER_SECOND);
			return;
		}

		if (schedulerTick < noSongUntilTick) {
			long remain = (noSongUntilTick - schedulerTick + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
			String cooldownInfo = "Post-song cooldown: " + remain + "s";
			biomeRollStatus = cooldownInfo;
			entityRollStatus = cooldownInfo;
			neutralRollStatus = cooldownInfo;
			nextSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextFiveSecondRollTick = schedulerTick + (5 * TICKS_PER_SECOND);
			return;
		}

		// The startup neutral song uses chance 1.0, and nextDouble() is always below 1.0, so only
		// the gates (active effect, effect cooldown, empty candidates, missing sound event) can
		// stop it. On failure it retries every second; on success it returns before the regular
		// rolls.
		if (!inWorld && !startupNeutralPlayed && schedulerTick >= nextStartupNeutralAttemptTick) {
			AttemptResult startupResult = tryStartSong(minecraft, "neutral-startup", NEUTRAL, 1.0D, DEFAULT_VOLUME, NEUTRAL_POST_COOLDOWN_TICKS, schedulerTick);
			if (startupResult.played()) {
				startupNeutralPlayed = true;
				biomeRollStatus = "Disabled (not in world)";
				entityRollStatus = "Disabled (not in world)";
				neutralRollStatus = "Startup neutral: PLAYED " + startupResult.songId();
				return;
			}

			nextStartupNeutralAttemptTick = schedulerTick + TICKS_PER_SECOND;
		}

		// Each flag fires when its timer is reached and then reschedules that timer, so the one-
		// and five-second rolls keep independent cadences.
		boolean secondRoll = false;
		boolean fiveSecondRoll = false;

		if (schedulerTick >= nextSecondRollTick) {
			secondRoll = true;
			nextSecondRollTick = schedulerTick + TICKS_PER_SECOND;
		}
		if (schedulerTick >= nextFiveSecondRollTick) {
			fiveSecondRoll = true;
			nextFiveSecondRollTick = schedulerTick + (5 * TICKS_PER_SECOND);
		}

		// The biome roll comes before the entity roll, and the entity roll runs only when no biome
		// song started. If neither plays, the neutral roll below may still fire on the same tick.
		if (inWorld && secondRoll) {
			if (tryStartBiomeSong(minecraft, player, schedulerTick)) {
				return;
			}
			if (tryStartEntitySong(minecraft, player, level, schedulerTick)) {
				return;
			}
		} else if (inWorld) {
			// Floor division, so 19 ticks remaining shows as 0s.
			long nextRollIn = Math.max(0L, nextSecondRollTick - schedulerTick);
			biomeRollStatus = "Next roll in " + (nextRollIn / TICKS_PER_SECOND) + "s";
			entityRollStatus = "Next roll in " + (nextRollIn / TICKS_PER_SECOND) + "s";
		} else {
			biomeRollStatus = "Disabled (not in world)";
			entityRollStatus = "Disabled (not in world)";
		}

		// The neutral chance is higher outside a world: 7% per five seconds against 4% in a world.
		// The label only describes this for the overlay.
		if (fiveSecondRoll) {
			double neutralChance = inWorld ? NEUTRAL_IN_WORLD_CHANCE : NEUTRAL_NON_WORLD_CHANCE;
			String neutralChanceLabel = inWorld ? "4%/5s" : "7%/5s (non-world)";

			tryStartNeutralSong(minecraft, schedulerTick, neutralChance, neutralChanceLabel);
		} else {
			long nextNeutralIn = Math.max(0L, nextFiveSecondRollTick - schedulerTick);
			neutralRollStatus = "Next roll in " + (nextNeutralIn / TICKS_PER_SECOND) + "s";
		}
	}

	/**
	 * HUD callback. It only reads state set during ticks: the mode message at top right while its
	 * counter runs, and, when enabled, the debug lines at top left.
	 */
	private static void onRenderGui(GuiGraphicsExtractor graphics) {
		Minecraft minecraft = Minecraft.getInstance();
		Font font = minecraft.font;
		if (modeMessageTicks > 0) {
			drawTopRight(graphics, font, modeMessage, 0xFFFFFFFF);
		}

		if (debugOverlayEnabled) {
			List<Component> lines = new ArrayList<>();
			lines.add(Component.literal("NewMusic Debug (F7)"));
			lines.add(Component.literal("Mode: " + (musicMode == MusicMode.NEW_MUSIC ? "NewMusic" : "Minecraft Vanilla")));
			// Sliders are shown as rounded percentages; for example, 0.456 becomes 46%.
			lines.add(Component.literal("Master slider: " + Math.round(minecraft.options.getSoundSourceVolume(SoundSource.MASTER) * 100.0F) + "%"));
			lines.add(Component.literal("Music slider: " + Math.round(minecraft.options.getSoundSourceVolume(SoundSource.MUSIC) * 100.0F) + "%"));
			lines.add(Component.literal("Ambient slider: " + Math.round(minecraft.options.getSoundSourceVolume(SoundSource.AMBIENT) * 100.0F) + "%"));
			lines.add(Component.literal("Last attempt: " + lastAttemptSummary));
			lines.add(Component.literal("Biome roll: " + biomeRollStatus));
			lines.add(Component.literal("Entity roll: " + entityRollStatus));
			lines.add(Component.literal("Neutral roll: " + neutralRollStatus));
			lines.add(Component.literal("Song cooldown entries: " + SONG_COOLDOWNS.size()));
			lines.add(Component.literal("SE last attempt: " + seLastAttemptSummary));
			lines.add(Component.literal("SE biome roll: " + seBiomeRollStatus));
			lines.add(Component.literal("SE entity roll: " + seEntityRollStatus));
			lines.add(Component.literal("SE neutral roll: " + seNeutralRollStatus));
			lines.add(Component.literal("SE cooldown entries: " + SOUND_EFFECT_COOLDOWNS.size()));
			drawTopLeft(graphics, font, lines);
		}
	}

	/**
	 * Each loop drains every queued click, so two presses within one tick toggle twice and end
	 * where they started.
	 */
	private static void handleKeybinds(Minecraft minecraft) {
		while (TOGGLE_MODE_KEY.consumeClick()) {
			toggleMusicMode(minecraft);
		}

		while (TOGGLE_DEBUG_KEY.consumeClick()) {
			debugOverlayEnabled = !debugOverlayEnabled;
			showModeMessage(debugOverlayEnabled ? "Roll debug: ON" : "Roll debug: OFF");
		}
	}

	/**
	 * Switching to vanilla cuts both channels at once without a fade. Switching back stops the
	 * vanilla music manager and zeroes both start blocks and all roll timers, so rolling resumes
	 * on the next unpaused tick. The per-id reuse cooldowns are kept.
	 */
	private static void toggleMusicMode(Minecraft minecraft) {
		if (musicMode == MusicMode.NEW_MUSIC) {
			musicMode = MusicMode.VANILLA;
			stopActiveTrack(minecraft);
			stopActiveSoundEffectTrack(minecraft);
			showModeMessage("Music Mode: Minecraft Vanilla");
			LOGGER.info("Switched music mode to Vanilla");
			return;
		}

		musicMode = MusicMode.NEW_MUSIC;
		minecraft.getMusicManager().stopPlaying();
		noSongUntilTick = 0L;
		noSoundEffectUntilTick = 0L;
		nextSecondRollTick = 0L;
		nextFiveSecondRollTick = 0L;
		nextSeSecondRollTick = 0L;
		nextSeThreeSecondRollTick = 0L;
		showModeMessage("Music Mode: NewMusic");
		LOGGER.info("Switched music mode to NewMusic");
	}

	/**
	 * Replaces any message already showing and restarts its 80-tick countdown.
	 */
	private static void showModeMessage(String text) {
		modeMessage = Component.literal(text);
		modeMessageTicks = MODE_MESSAGE_TICKS;
	}

	/**
	 * Does nothing outside NEW_MUSIC mode. For each channel not already stopping, it fades out a
	 * FadeInSoundInstance (or hard-stops any other sound), marks the track as stopping, and blocks
	 * new starts for at least the fade length. The ActiveTrack stays set until the sound manager
	 * reports it inactive, which keeps both channels' rolls blocked during the fade.
	 */
	private static void handleWorldContextTransition(Minecraft minecraft, boolean inWorld, long schedulerTick) {
		if (musicMode != MusicMode.NEW_MUSIC) {
			return;
		}

		String target = inWorld ? "world" : "menu/non-world";

		if (activeTrack != null && !activeTrack.stoppingForContextSwitch()) {
			if (activeTrack.sound() instanceof FadeInSoundInstance fadeInstance) {
				fadeInstance.startFadeOut(CONTEXT_SWITCH_FADE_OUT_TICKS);
			} else {
				minecraft.getSoundManager().stop(activeTrack.sound());
			}

			activeTrack.setStoppingForContextSwitch(true);
			noSongUntilTick = Math.max(noSongUntilTick, schedulerTick + CONTEXT_SWITCH_FADE_OUT_TICKS);

			String status = "Context switch: fading out current song for " + target;
			biomeRollStatus = status;
			entityRollStatus = status;
			neutralRollStatus = status;
			LOGGER.debug("Fading out active track {} on context switch to {}", activeTrack.songId(), target);
		}

		if (activeSoundEffectTrack != null && !activeSoundEffectTrack.stoppingForContextSwitch()) {
			if (activeSoundEffectTrack.sound() instanceof FadeInSoundInstance fadeInstance) {
				fadeInstance.startFadeOut(CONTEXT_SWITCH_FADE_OUT_TICKS);
			} else {
				minecraft.getSoundManager().stop(activeSoundEffectTrack.sound());
			}

			activeSoundEffectTrack.setStoppingForContextSwitch(true);
			noSoundEffectUntilTick = Math.max(noSoundEffectUntilTick, schedulerTick + CONTEXT_SWITCH_FADE_OUT_TICKS);

			String status = "Context switch: fading out current SE for " + target;
			seBiomeRollStatus = status;
			seEntityRollStatus = status;
			seNeutralRollStatus = status;
			LOGGER.debug("Fading out active SE {} on context switch to {}", activeSoundEffectTrack.songId(), target);
		}
	}

	/**
	 * Hard stop with no fade. The track is dropped without any reuse or post-play cooldown being
	 * recorded.
	 */
	private static void stopActiveTrack(Minecraft minecraft) {
		if (activeTrack != null) {
			minecraft.getSoundManager().stop(activeTrack.sound());
			activeTrack = null;
		}
	}

	/**
	 * Hard stop with no fade for the sound-effect channel. No cooldown is recorded.
	 */
	private static void stopActiveSoundEffectTrack(Minecraft minecraft) {
		if (activeSoundEffectTrack != null) {
			minecraft.getSoundManager().stop(activeSoundEffectTrack.sound());
			activeSoundEffectTrack = null;
		}
	}

	private static void markTrackStarted(SoundInstance soundInstance) {
		if (soundInstance == null) {
			return;
		}

		if (activeTrack != null) {
			Identifier activeMusicId = Identifier.fromNamespaceAndPath("newmusic", activeTrack.songId());
			if (activeMusicId.equals(soundInstance.getIdentifier())) {
				activeTrack.setConfirmedStarted(true);
			}
		}

		if (activeSoundEffectTrack != null) {
			Identifier activeSeId = Identifier.fromNamespaceAndPath("newmusic", activeSoundEffectTrack.songId());
			if (activeSeId.equals(soundInstance.getIdentifier())) {
				activeSoundEffectTrack.setConfirmedStarted(true);
			}
		}
	}

	/**
	 * Zeroes both start blocks and all roll timers and clears both reuse maps, so the new level
	 * starts with fresh rolls. Any playing track keeps playing, and startupNeutralPlayed is left
	 * alone.
	 */
	private static void resetRollStateForNewLevel() {
		noSongUntilTick = 0L;
		noSoundEffectUntilTick = 0L;
		nextSecondRollTick = 0L;
		nextFiveSecondRollTick = 0L;
		nextSeSecondRollTick = 0L;
		nextSeThreeSecondRollTick = 0L;
		SONG_COOLDOWNS.clear();
		SOUND_EFFECT_COOLDOWNS.clear();
		lastAttemptSummary = "Level changed";
		biomeRollStatus = "Waiting...";
		entityRollStatus = "Waiting...";
		neutralRollStatus = "Waiting...";
		seLastAttemptSummary = "Level changed";
		seBiomeRollStatus = "Waiting...";
		seEntityRollStatus = "Waiting...";
		seNeutralRollStatus = "Waiting...";
	}

	// Volume scale by time of day, raised during rain or thunder.
	private static float getCurrentTimeBasedVolumeScale() {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;

		if (level == null) {
			return NON_WORLD_NEUTRAL_VOLUME_SCALE;
		}

		// floorMod keeps the result within 0 to 23999, even if the clock value is negative.
		long dayTick = Math.floorMod(level.getOverworldClockTime(), DAY_CYCLE_TICKS);

		float baseScale;
		if (dayTick <= 6000L) {
			baseScale = 0.6F;
		} else if (dayTick <= 12000L) {
			baseScale = 0.8F;
		} else if (dayTick <= 13000L) {
			baseScale = 0.5F;
		} else if (dayTick <= 18000L) {
			baseScale = 0.7F;
		} else if (dayTick <= 23000L) {
			baseScale = 0.8F;
		} else {
			baseScale = 1.0F;
		}

		float weatherBonus = 0.0F;
		if (level.isThundering()) {
			weatherBonus = THUNDER_VOLUME_BONUS;
		} else if (level.isRaining()) {
			weatherBonus = RAIN_VOLUME_BONUS;
		}

		return Math.min(1.0F, baseScale + weatherBonus);
	}

	/**
	 * Samples the biome at the player's block position on each roll, so walking into another biome
	 * changes the pool at the next roll. The fixed 0.03 matches the "3%/s" label.
	 */
	private static boolean tryStartBiomeSong(Minecraft minecraft, LocalPlayer player, long schedulerTick) {
		List<String> biomeSongs = getBiomeSongs(player.level().getBiome(player.blockPosition()));
		AttemptResult result = tryStartSong(minecraft, "biome", biomeSongs, 0.03D, DEFAULT_VOLUME, BIOME_POST_COOLDOWN_TICKS, schedulerTick);
		biomeRollStatus = formatRollStatus("3%/s", biomeSongs.size(), result);
		return result.played();
	}

	/**
	 * Returns false without rolling when no group reaches 70%. The overlay then shows the raw
	 * counts so the balance can be checked.
	 */
	private static boolean tryStartEntitySong(Minecraft minecraft, LocalPlayer player, ClientLevel level, long schedulerTick) {
		EntityBalance balance = evaluateEntityMix(player, level);
		if (!balance.active()) {
			entityRollStatus = "No dominant mix (hostile=" + balance.hostile() + ", passive=" + balance.passive() + ")";
			return false;
		}

		boolean hostileMode = balance.hostileDominant();
		List<String> playlist = hostileMode ? ENTITY_HOSTILE : ENTITY_PASSIVE;
		float volume = hostileMode ? HOSTILE_VOLUME : DEFAULT_VOLUME;
		AttemptResult result = tryStartSong(
			minecraft,
			hostileMode ? "entity-hostile" : "entity-passive",
			playlist,
			0.02D,
			volume,
			ENTITY_POST_COOLDOWN_TICKS,
			schedulerTick
		);
		String group = hostileMode ? "hostile>=70%" : "passive>=70%";
		entityRollStatus = group + " " + formatRollStatus("2%/s", playlist.size(), result);
		return result.played();
	}

	/**
	 * Uses the caller's chance and label, so the same routine serves both the in-world and the
	 * menu neutral rolls.
	 */
	private static boolean tryStartNeutralSong(Minecraft minecraft, long schedulerTick, double chance, String chanceLabel) {
		AttemptResult result = tryStartSong(minecraft, "neutral", NEUTRAL, chance, DEFAULT_VOLUME, NEUTRAL_POST_COOLDOWN_TICKS, schedulerTick);
		neutralRollStatus = formatRollStatus(chanceLabel, NEUTRAL.size(), result);
		return result.played();
	}

	/**
	 * Mirrors the song lifecycle for the sound-effect channel, with one- and three-second timers.
	 * Gates are checked in this order: own active effect, own cooldown, active song, music
	 * cooldown, then list screens. A gate that blocks pushes both effect timers ahead.
	 */
	private static void tickSoundEffectScheduler(Minecraft minecraft, LocalPlayer player, ClientLevel level, boolean inWorld, boolean rollsAllowed, long schedulerTick) {
		if (activeSoundEffectTrack != null) {
			boolean stillActive = minecraft.getSoundManager().isActive(activeSoundEffectTrack.sound());
			// Same startup grace as for songs: an effect still inactive after 300 ticks is
			// dropped, with a one-second retry block and no reuse cooldown.
			if (!activeSoundEffectTrack.confirmedStarted()) {
				if (!stillActive) {
					long startupElapsed = schedulerTick - activeSoundEffectTrack.startedAtTick();
					if (startupElapsed < TRACK_STARTUP_CONFIRM_TIMEOUT_TICKS) {
						String waitingInfo = "Waiting for SE start: " + activeSoundEffectTrack.songId();
						seBiomeRollStatus = waitingInfo;
						seEntityRollStatus = waitingInfo;
						seNeutralRollStatus = waitingInfo;
						nextSeSecondRollTick = schedulerTick + TICKS_PER_SECOND;
						nextSeThreeSecondRollTick = schedulerTick + (3 * TICKS_PER_SECOND);
						return;
					}
					String failedSeId = activeSoundEffectTrack.songId();
					activeSoundEffectTrack = null;
					noSoundEffectUntilTick = Math.max(noSoundEffectUntilTick, schedulerTick + TICKS_PER_SECOND);
					String failedInfo = "SE failed to start: " + failedSeId + " (retrying)";
					seBiomeRollStatus = failedInfo;
					seEntityRollStatus = failedInfo;
					seNeutralRollStatus = failedInfo;
					nextSeSecondRollTick = schedulerTick + TICKS_PER_SECOND;
					nextSeThreeSecondRollTick = schedulerTick + (3 * TICKS_PER_SECOND);
					return;
				}
				activeSoundEffectTrack.setConfirmedStarted(true);
			}
			// A finished effect gets a 1200-tick reuse block. Its post-play cooldown is skipped
			// when it ended through a context-switch fade.
			if (!stillActive) {
				SOUND_EFFECT_COOLDOWNS.put(activeSoundEffectTrack.songId(), schedulerTick + SE_REUSE_COOLDOWN_TICKS);
				if (!activeSoundEffectTrack.stoppingForContextSwitch()) {
					noSoundEffectUntilTick = Math.max(noSoundEffectUntilTick, schedulerTick + activeSoundEffectTrack.postSongCooldownTicks());
				}
				activeSoundEffectTrack = null;
			} else {
				String activeInfo;
				if (activeSoundEffectTrack.stoppingForContextSwitch()) {
					activeInfo = "SE transition fade-out: " + activeSoundEffectTrack.songId();
				} else {
					activeInfo = "SE active: " + activeSoundEffectTrack.songId() + " (no interruption)";
				}
				seBiomeRollStatus = activeInfo;
				seEntityRollStatus = activeInfo;
				seNeutralRollStatus = activeInfo;
			}
			nextSeSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextSeThreeSecondRollTick = schedulerTick + (3 * TICKS_PER_SECOND);
			return;
		}

		if (schedulerTick < noSoundEffectUntilTick) {
			long remain = (noSoundEffectUntilTick - schedulerTick + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
			String cooldownInfo = "SE post-play cooldown: " + remain + "s";
			seBiomeRollStatus = cooldownInfo;
			seEntityRollStatus = cooldownInfo;
			seNeutralRollStatus = cooldownInfo;
			nextSeSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextSeThreeSecondRollTick = schedulerTick + (3 * TICKS_PER_SECOND);
			return;
		}

		if (activeTrack != null) {
			String blockedInfo = "Blocked by active song: " + activeTrack.songId();
			seBiomeRollStatus = blockedInfo;
			seEntityRollStatus = blockedInfo;
			seNeutralRollStatus = blockedInfo;
			nextSeSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextSeThreeSecondRollTick = schedulerTick + (3 * TICKS_PER_SECOND);
			return;
		}

		if (schedulerTick < noSongUntilTick) {
			long remain = (noSongUntilTick - schedulerTick + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
			String blockedInfo = "Blocked by music cooldown: " + remain + "s";
			seBiomeRollStatus = blockedInfo;
			seEntityRollStatus = blockedInfo;
			seNeutralRollStatus = blockedInfo;
			nextSeSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextSeThreeSecondRollTick = schedulerTick + (3 * TICKS_PER_SECOND);
			return;
		}

		// On world/server lists, the timers are pushed ahead and no roll happens, even though the
		// checks above found nothing playing.
		if (!rollsAllowed) {
			String blockedInfo = "Suppressed (world/server list open)";
			seBiomeRollStatus = blockedInfo;
			seEntityRollStatus = blockedInfo;
			seNeutralRollStatus = blockedInfo;
			nextSeSecondRollTick = schedulerTick + TICKS_PER_SECOND;
			nextSeThreeSecondRollTick = schedulerTick + (3 * TICKS_PER_SECOND);
			return;
		}

		boolean secondRoll = false;
		boolean threeSecondRoll = false;

		if (schedulerTick >= nextSeSecondRollTick) {
			secondRoll = true;
			nextSeSecondRollTick = schedulerTick + TICKS_PER_SECOND;
		}
		if (schedulerTick >= nextSeThreeSecondRollTick) {
			threeSecondRoll = true;
			nextSeThreeSecondRollTick = schedulerTick + (3 * TICKS_PER_SECOND);
		}

		// As with songs, the biome effect roll comes first, and the entity roll happens only if no
		// biome effect started.
		if (inWorld && secondRoll) {
			if (tryStartBiomeSoundEffect(minecraft, player, schedulerTick)) {
				return;
			}
			if (tryStartEntitySoundEffect(minecraft, player, level, schedulerTick)) {
				return;
			}
		} else if (inWorld) {
			long nextRollIn = Math.max(0L, nextSeSecondRollTick - schedulerTick);
			seBiomeRollStatus = "Next roll in " + (nextRollIn / TICKS_PER_SECOND) + "s";
			seEntityRollStatus = "Next roll in " + (nextRollIn / TICKS_PER_SECOND) + "s";
		} else {
			seBiomeRollStatus = "Disabled (not in world)";
			seEntityRollStatus = "Disabled (not in world)";
		}

		// Neutral effects: 1% per three seconds in a world, 5% outside one.
		if (threeSecondRoll) {
			double neutralChance = inWorld ? SE_NEUTRAL_IN_WORLD_CHANCE : SE_NEUTRAL_NON_WORLD_CHANCE;
			String chanceLabel = inWorld ? "1%/3s" : "5%/3s (non-world)";
			tryStartNeutralSoundEffect(minecraft, schedulerTick, neutralChance, chanceLabel);
		} else {
			long nextNeutralIn = Math.max(0L, nextSeThreeSecondRollTick - schedulerTick);
			seNeutralRollStatus = "Next roll in " + (nextNeutralIn / TICKS_PER_SECOND) + "s";
		}
	}

	/**
	 * Uses SE_BIOME_CHANCE (0.03), which matches its "3%/s" label.
	 */
	private static boolean tryStartBiomeSoundEffect(Minecraft minecraft, LocalPlayer player, long schedulerTick) {
		List<String> playlist = getBiomeSoundEffects(player.level().getBiome(player.blockPosition()));
		AttemptResult result = tryStartSoundEffect(minecraft, "se-biome", playlist, SE_BIOME_CHANCE, DEFAULT_VOLUME, SE_BIOME_POST_COOLDOWN_TICKS, schedulerTick);
		seBiomeRollStatus = formatRollStatus("3%/s", playlist.size(), result);
		return result.played();
	}

	/**
	 * Dominance is judged exactly as for songs, but only the effect pools and the 1% chance are
	 * used. A hostile effect gets no separate volume.
	 */
	private static boolean tryStartEntitySoundEffect(Minecraft minecraft, LocalPlayer player, ClientLevel level, long schedulerTick) {
		EntityBalance balance = evaluateEntityMix(player, level);
		if (!balance.active()) {
			seEntityRollStatus = "No dominant mix (hostile=" + balance.hostile() + ", passive=" + balance.passive() + ")";
			return false;
		}

		boolean hostileMode = balance.hostileDominant();
		List<String> playlist = hostileMode ? SE_ENTITY_HOSTILE : SE_ENTITY_PASSIVE;
		AttemptResult result = tryStartSoundEffect(
			minecraft,
			hostileMode ? "se-entity-hostile" : "se-entity-passive",
			playlist,
			SE_ENTITY_CHANCE,
			DEFAULT_VOLUME,
			SE_ENTITY_POST_COOLDOWN_TICKS,
			schedulerTick
		);
		String group = hostileMode ? "hostile>=70%" : "passive>=70%";
		seEntityRollStatus = group + " " + formatRollStatus("1%/s", playlist.size(), result);
		return result.played();
	}

	private static boolean tryStartNeutralSoundEffect(Minecraft minecraft, long schedulerTick, double chance, String chanceLabel) {
		AttemptResult result = tryStartSoundEffect(minecraft, "se-neutral", SE_NEUTRAL, chance, DEFAULT_VOLUME, SE_NEUTRAL_POST_COOLDOWN_TICKS, schedulerTick);
		seNeutralRollStatus = formatRollStatus(chanceLabel, SE_NEUTRAL.size(), result);
		return result.played();
	}

	/**
	 * Gates run in a fixed order, and any gate that fails before the roll reports rollValue -1 so
	 * the overlay omits it. After the gates, off-cooldown candidates are filtered, one chance roll
	 * is made, a candidate is picked uniformly, its sound event is checked as registered, and then
	 * it plays. The ActiveTrack records the start tick for the startup timeout.
	 */
	private static AttemptResult tryStartSoundEffect(
		Minecraft minecraft,
		String source,
		List<String> playlist,
		double chance,
		float volume,
		int postSongCooldownTicks,
		long schedulerTick
	) {
		if (activeTrack != null) {
			seLastAttemptSummary = source + ": blocked by active song";
			return AttemptResult.failed(0, -1.0D, "blocked by active song");
		}

		if (schedulerTick < noSongUntilTick) {
			seLastAttemptSummary = source + ": blocked by music cooldown";
			return AttemptResult.failed(0, -1.0D, "blocked by music cooldown");
		}

		if (playlist.isEmpty()) {
			seLastAttemptSummary = source + ": no playlist sounds";
			return AttemptResult.failed(0, -1.0D, "no playlist sounds");
		}

		List<String> candidates = getOffCooldownTracks(playlist, schedulerTick, SOUND_EFFECT_COOLDOWNS);
		if (candidates.isEmpty()) {
			seLastAttemptSummary = source + ": all SE on cooldown";
			return AttemptResult.failed(0, -1.0D, "all sounds on 1m cooldown");
		}

		// For example, with chance 0.03 a roll of 0.0251 plays and a roll of 0.5 fails. The roll
		// value is passed along so the overlay can show it.
		double roll = RANDOM.nextDouble();
		if (roll >= chance) {
			seLastAttemptSummary = source + ": roll failed";
			return AttemptResult.failed(candidates.size(), roll, "roll failed");
		}

		// Candidates are picked uniformly; the reuse cooldowns are the only thing that keeps one
		// id from repeating.
		String soundId = candidates.get(RANDOM.nextInt(candidates.size()));
		Identifier eventId = Identifier.fromNamespaceAndPath("newmusic", soundId);
		WeighedSoundEvents soundEvent = minecraft.getSoundManager().getSoundEvent(eventId);

		// A missing or intentionally empty event logs a warning and fails without setting any
		// cooldown, so the same id can be picked again on a later roll.
		if (soundEvent == null || soundEvent == SoundManager.INTENTIONALLY_EMPTY_SOUND_EVENT) {
			LOGGER.warn("Missing SE sound event for {}", eventId);
			seLastAttemptSummary = source + ": missing sound event " + soundId;
			return AttemptResult.failed(candidates.size(), roll, "missing sound event");
		}

		// The instance starts at 20% of its volume and reaches full level over five seconds,
		// scaled by the time-of-day factor.
		SoundInstance sound = new FadeInSoundInstance(eventId, CUSTOM_SONG_SOURCE, volume, FADE_IN_TICKS, VOLUME_SLIDE_TICKS);
		minecraft.getSoundManager().play(sound);
		activeSoundEffectTrack = new ActiveTrack(soundId, sound, postSongCooldownTicks, schedulerTick);
		seLastAttemptSummary = source + ": playing " + soundId;
		LOGGER.debug("Playing {}: {}", source, soundId);
		return AttemptResult.played(candidates.size(), roll, soundId);
	}

	/**
	 * Song counterpart of tryStartSoundEffect. The gates are an active sound effect, the effect
	 * cooldown, an empty playlist and an empty candidate set; the roll, the uniform pick and the
	 * event check are the same. The new song becomes activeTrack.
	 */
	private static AttemptResult tryStartSong(
		Minecraft minecraft,
		String source,
		List<String> playlist,
		double chance,
		float volume,
		int postSongCooldownTicks,
		long schedulerTick
	) {
		if (activeSoundEffectTrack != null) {
			lastAttemptSummary = source + ": blocked by active SE";
			return AttemptResult.failed(0, -1.0D, "blocked by active SE");
		}

		if (schedulerTick < noSoundEffectUntilTick) {
			lastAttemptSummary = source + ": blocked by SE cooldown";
			return AttemptResult.failed(0, -1.0D, "blocked by SE cooldown");
		}

		if (playlist.isEmpty()) {
			lastAttemptSummary = source + ": no playlist songs";
			return AttemptResult.failed(0, -1.0D, "no playlist songs");
		}

		List<String> candidates = getOffCooldownSongs(playlist, schedulerTick);
		if (candidates.isEmpty()) {
			lastAttemptSummary = source + ": all songs on cooldown";
			return AttemptResult.failed(0, -1.0D, "all songs on 2m cooldown");
		}

		double roll = RANDOM.nextDouble();
		if (roll >= chance) {
			lastAttemptSummary = source + ": roll failed";
			return AttemptResult.failed(candidates.size(), roll, "roll failed");
		}

		String songId = candidates.get(RANDOM.nextInt(candidates.size()));
		Identifier eventId = Identifier.fromNamespaceAndPath("newmusic", songId);
		WeighedSoundEvents soundEvent = minecraft.getSoundManager().getSoundEvent(eventId);

		if (soundEvent == null || soundEvent == SoundManager.INTENTIONALLY_EMPTY_SOUND_EVENT) {
			LOGGER.warn("Missing sound event for {}", eventId);
			lastAttemptSummary = source + ": missing sound event " + songId;
			return AttemptResult.failed(candidates.size(), roll, "missing sound event");
		}

		SoundInstance sound = new FadeInSoundInstance(eventId, CUSTOM_SONG_SOURCE, volume, FADE_IN_TICKS, VOLUME_SLIDE_TICKS);
		minecraft.getSoundManager().play(sound);
		activeTrack = new ActiveTrack(songId, sound, postSongCooldownTicks, schedulerTick);
		lastAttemptSummary = source + ": playing " + songId;
		LOGGER.debug("Playing {} song: {}", source, songId);
		return AttemptResult.played(candidates.size(), roll, songId);
	}

	/**
	 * Builds one overlay line. For example, a failed roll gives "(chance 3%/s) playlist=12,
	 * available=10 -> roll failed (roll=0.5123)", and a success ends with "PLAYED " plus the id. A
	 * negative rollValue means no roll was made, so it is left out.
	 */
	private static String formatRollStatus(String chanceLabel, int playlistSize, AttemptResult result) {
		StringBuilder sb = new StringBuilder();
		sb.append("(chance ").append(chanceLabel).append(") ");
		sb.append("playlist=").append(playlistSize).append(", available=").append(result.availableCount()).append(" -> ");

		if (result.played()) {
			sb.append("PLAYED ").append(result.songId());
			return sb.toString();
		}

		sb.append(result.reason());
		if (result.rollValue() >= 0.0D) {
			sb.append(" (roll=").append(String.format("%.4f", result.rollValue())).append(")");
		}

		return sb.toString();
	}

	/**
	 * Right-aligns the text with an 8-pixel margin and draws a backdrop padded by 4 pixels on each
	 * side.
	 */
	private static void drawTopRight(GuiGraphicsExtractor graphics, Font font, Component text, int color) {
		int textWidth = font.width(text);
		int x = graphics.guiWidth() - textWidth - 8;
		int y = 8;
		graphics.fill(x - 4, y - 3, x + textWidth + 4, y + 10, 0x90000000);
		graphics.text(font, text, x, y, color, true);
	}

	private static void drawTopLeft(GuiGraphicsExtractor graphics, Font font, List<Component> lines) {
		int y = 8;
		for (Component line : lines) {
			int textWidth = font.width(line);
			graphics.fill(4, y - 3, 10 + textWidth, y + 10, 0x90000000);
			graphics.text(font, line, 8, y, 0xFFFFFFFF, true);
			y += 12;
		}
	}

	/**
	 * Only NEW_MUSIC lets the schedulers roll. VANILLA stops custom tracks and lets vanilla music
	 * through.
	 */
	private enum MusicMode {
		NEW_MUSIC,
		VANILLA
	}

	/**
	 * Matches on the simple class name only, so any screen class with one of these names counts
	 * whatever its package, while a renamed class would stop matching.
	 */
	private static boolean isWorldJoinLoadingScreen(Screen screen) {
		if (screen == null) {
			return false;
		}

		String simpleName = screen.getClass().getSimpleName();
		return "ConnectScreen".equals(simpleName)
			|| "ReceivingLevelScreen".equals(simpleName)
			|| "LevelLoadingScreen".equals(simpleName)
			|| "ProgressScreen".equals(simpleName)
			|| "GenericDirtMessageScreen".equals(simpleName);
	}

	/**
	 * Besides the world and server lists, any screen whose simple name starts with "Realms" or
	 * whose full class name contains ".realms" counts as list navigation.
	 */
	private static boolean isListNavigationScreen(Screen screen) {
		if (screen == null) {
			return false;
		}

		String simpleName = screen.getClass().getSimpleName();
		String className = screen.getClass().getName();
		return "SelectWorldScreen".equals(simpleName)
			|| "JoinMultiplayerScreen".equals(simpleName)
			|| simpleName.startsWith("Realms")
			|| className.contains(".realms");
	}

	/**
	 * Builds the song pool as a union of groups and single ids. A LinkedHashSet drops duplicates
	 * but keeps insertion order, and the result is an immutable copy. For example, a biome whose
	 * key path is "plains" and which carries no other tag tested here collects lava_2, lava_4,
	 * solus_1 and agitatus 2, 5, 7, 8 and 9. A biome that matches nothing gives an empty list,
	 * reported as "no playlist songs".
	 */
	private static List<String> getBiomeSongs(Holder<Biome> biome) {
		LinkedHashSet<String> tracks = new LinkedHashSet<>();

		if (biome.is(BiomeTags.IS_END)
			|| biome.is(Biomes.BASALT_DELTAS)
			|| biome.is(Biomes.NETHER_WASTES)
			|| biome.is(Biomes.LUSH_CAVES)
			|| biome.is(Biomes.MUSHROOM_FIELDS)
			|| biome.is(BiomeTags.IS_BADLANDS)
			|| biome.is(BiomeTags.IS_SAVANNA)) {
			tracks.addAll(BIOME_SECONDARY);
		}

		if (isPrimaryBiomeGroup(biome)) {
			tracks.addAll(BIOME_PRIMARY);
		}

		if (biome.is(Biomes.SWAMP)
			|| biome.is(Biomes.MANGROVE_SWAMP)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(Biomes.FROZEN_RIVER)) {
			tracks.addAll(BIOME_SWAMP_OCEAN);
		}

		if (biome.is(Biomes.CHERRY_GROVE)
			|| biome.is(BiomeTags.IS_HILL)
			|| biome.is(BiomeTags.IS_MOUNTAIN)) {
			tracks.addAll(BIOME_MOUNTAIN);
		}

		if (biome.is(BiomeTags.IS_MOUNTAIN)
			|| biome.is(Biomes.LUSH_CAVES)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(BiomeTags.IS_RIVER)) {
			addSongIfAvailable(tracks, "lava_1");
		}

		if (biome.is(BiomeTags.IS_MOUNTAIN)
			|| isAnyCaveBiome(biome)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(Biomes.DARK_FOREST)
			|| biome.is(BiomeTags.IS_JUNGLE)
			|| biome.is(Biomes.CHERRY_GROVE)
			|| isAnyPlainsBiome(biome)) {
			addSongIfAvailable(tracks, "lava_2");
		}

		if (biome.is(BiomeTags.IS_SAVANNA)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_NETHER)
			|| biome.is(BiomeTags.IS_FOREST)) {
			addSongIfAvailable(tracks, "lava_3");
		}

		if (biome.is(BiomeTags.IS_MOUNTAIN)
			|| biome.is(BiomeTags.IS_SAVANNA)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_FOREST)
			|| biome.is(BiomeTags.IS_RIVER)
			|| isAnyPlainsBiome(biome)) {
			addSongIfAvailable(tracks, "lava_4");
		}

		if (biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_JUNGLE)
			|| biome.is(BiomeTags.IS_NETHER)
			|| biome.is(BiomeTags.IS_BADLANDS)
			|| isAnyDesertBiome(biome)
			|| isAnyPlainsBiome(biome)) {
			addSongIfAvailable(tracks, "solus_1");
		}

		if (biome.is(BiomeTags.IS_BADLANDS)
			|| isAnyDesertBiome(biome)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(Biomes.SOUL_SAND_VALLEY)
			|| biome.is(BiomeTags.IS_FOREST)
			|| biome.is(Biomes.DEEP_DARK)) {
			addSongIfAvailable(tracks, "solus_2");
		}

		addAgitatusBiomeSongs(biome, tracks);

		return List.copyOf(tracks);
	}

	/**
	 * Parallel to getBiomeSongs but built from effect groups and per-song effect variants. Jungles
	 * are kept out of the forest/river group even when they are forest-tagged.
	 */
	private static List<String> getBiomeSoundEffects(Holder<Biome> biome) {
		LinkedHashSet<String> tracks = new LinkedHashSet<>();

		if (biome.is(BiomeTags.IS_END)
			|| biome.is(Biomes.CHERRY_GROVE)
			|| biome.is(BiomeTags.IS_MOUNTAIN)
			|| biome.is(BiomeTags.IS_JUNGLE)
			|| biome.is(Biomes.LUSH_CAVES)) {
			tracks.addAll(SE_BIOME_MOUNTAIN_END);
		}

		if (biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_BADLANDS)
			|| biome.is(BiomeTags.IS_SAVANNA)
			|| isAnyPlainsBiome(biome)
			|| isAnyDesertBiome(biome)) {
			tracks.addAll(SE_BIOME_OCEAN_PLAINS);
		}

		if (isCaveOrNetherExceptLush(biome)) {
			tracks.addAll(SE_BIOME_CAVE_NETHER);
		}

		if (!biome.is(BiomeTags.IS_JUNGLE)
			&& (biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_RIVER))) {
			tracks.addAll(SE_BIOME_FOREST_RIVER);
		}

		if (biome.is(BiomeTags.IS_MOUNTAIN)
			|| biome.is(Biomes.LUSH_CAVES)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(BiomeTags.IS_RIVER)) {
			addSoundEffectsIfAvailable(tracks, "lava_1_se", "lava_1_se_2");
		}

		if (biome.is(BiomeTags.IS_MOUNTAIN)
			|| isAnyCaveBiome(biome)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(Biomes.DARK_FOREST)
			|| biome.is(BiomeTags.IS_JUNGLE)
			|| biome.is(Biomes.CHERRY_GROVE)
			|| isAnyPlainsBiome(biome)) {
			addSoundEffectsIfAvailable(tracks, "lava_2_se", "lava_2_se_2", "lava_2_se_3", "lava_2_se_4");
		}

		if (biome.is(BiomeTags.IS_SAVANNA)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_NETHER)
			|| biome.is(BiomeTags.IS_FOREST)) {
			addSoundEffectsIfAvailable(tracks, "lava_3_se", "lava_3_se_2", "lava_3_se_3");
		}

		if (biome.is(BiomeTags.IS_MOUNTAIN)
			|| biome.is(BiomeTags.IS_SAVANNA)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_FOREST)
			|| biome.is(BiomeTags.IS_RIVER)
			|| isAnyPlainsBiome(biome)) {
			addSoundEffectsIfAvailable(tracks, "lava_4_se", "lava_4_se_2", "lava_4_se_3");
		}

		if (biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_JUNGLE)
			|| biome.is(BiomeTags.IS_NETHER)
			|| biome.is(BiomeTags.IS_BADLANDS)
			|| isAnyDesertBiome(biome)
			|| isAnyPlainsBiome(biome)) {
			addSoundEffectsIfAvailable(tracks, "solus_1_se", "solus_1_se_2", "solus_1_se_3");
		}

		if (biome.is(BiomeTags.IS_BADLANDS)
			|| isAnyDesertBiome(biome)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(Biomes.SOUL_SAND_VALLEY)
			|| biome.is(BiomeTags.IS_FOREST)
			|| biome.is(Biomes.DEEP_DARK)) {
			addSoundEffectsIfAvailable(tracks, "solus_2_se", "solus_2_se_2", "solus_2_se_3");
		}

		addAgitatusBiomeSoundEffects(biome, tracks);

		return List.copyOf(tracks);
	}

	/**
	 * Each predicate is checked on its own, so one biome can add several agitatus songs.
	 */
	private static void addAgitatusBiomeSongs(Holder<Biome> biome, Set<String> tracks) {
		if (matchesAgitatus1(biome)) {
			addSongIfAvailable(tracks, "agitatus_1");
		}
		if (matchesAgitatus2(biome)) {
			addSongIfAvailable(tracks, "agitatus_2");
		}
		if (matchesAgitatus3(biome)) {
			addSongIfAvailable(tracks, "agitatus_3");
		}
		if (matchesAgitatus4(biome)) {
			addSongIfAvailable(tracks, "agitatus_4");
		}
		if (matchesAgitatus5(biome)) {
			addSongIfAvailable(tracks, "agitatus_5");
		}
		if (matchesAgitatus6(biome)) {
			addSongIfAvailable(tracks, "agitatus_6");
		}
		if (matchesAgitatus7(biome)) {
			addSongIfAvailable(tracks, "agitatus_7");
		}
		if (matchesAgitatus8(biome)) {
			addSongIfAvailable(tracks, "agitatus_8");
		}
		if (matchesAgitatus9(biome)) {
			addSongIfAvailable(tracks, "agitatus_9");
		}
	}

	/**
	 * Uses the same predicates as the song version, so a biome gets agitatus effects exactly for
	 * the agitatus songs it matches.
	 */
	private static void addAgitatusBiomeSoundEffects(Holder<Biome> biome, Set<String> tracks) {
		if (matchesAgitatus1(biome)) {
			addAgitatusSoundEffects(tracks, 1);
		}
		if (matchesAgitatus2(biome)) {
			addAgitatusSoundEffects(tracks, 2);
		}
		if (matchesAgitatus3(biome)) {
			addAgitatusSoundEffects(tracks, 3);
		}
		if (matchesAgitatus4(biome)) {
			addAgitatusSoundEffects(tracks, 4);
		}
		if (matchesAgitatus5(biome)) {
			addAgitatusSoundEffects(tracks, 5);
		}
		if (matchesAgitatus6(biome)) {
			addAgitatusSoundEffects(tracks, 6);
		}
		if (matchesAgitatus7(biome)) {
			addAgitatusSoundEffects(tracks, 7);
		}
		if (matchesAgitatus8(biome)) {
			addAgitatusSoundEffects(tracks, 8);
		}
		if (matchesAgitatus9(biome)) {
			addAgitatusSoundEffects(tracks, 9);
		}
	}

	/**
	 * Maps a song number to its effect variants. Any number outside 1 to 9 adds nothing.
	 */
	private static void addAgitatusSoundEffects(Set<String> tracks, int songNumber) {
		switch (songNumber) {
			case 1 -> addSoundEffectsIfAvailable(tracks, "agitatus_1_se", "agitatus_1_se_2", "agitatus_1_se_3");
			case 2 -> addSoundEffectsIfAvailable(tracks, "agitatus_2_se", "agitatus_2_se_2", "agitatus_2_se_3");
			case 3 -> addSoundEffectsIfAvailable(tracks, "agitatus_3_se", "agitatus_3_se_2", "agitatus_3_se_3", "agitatus_3_se_4", "agitatus_3_se_5");
			case 4 -> addSoundEffectsIfAvailable(tracks, "agitatus_4_se", "agitatus_4_se_2", "agitatus_4_se_3", "agitatus_4_se_4");
			case 5 -> addSoundEffectsIfAvailable(tracks, "agitatus_5_se", "agitatus_5_se_2");
			case 6 -> addSoundEffectsIfAvailable(tracks, "agitatus_6_se", "agitatus_6_se_2", "agitatus_6_se_3", "agitatus_6_se_4", "agitatus_6_se_5", "agitatus_6_se_6");
			case 7 -> addSoundEffectsIfAvailable(tracks, "agitatus_7_se");
			case 8 -> addSoundEffectsIfAvailable(tracks, "agitatus_8_se", "agitatus_8_se_2", "agitatus_8_se_3", "agitatus_8_se_4");
			case 9 -> addSoundEffectsIfAvailable(tracks, "agitatus_9_se", "agitatus_9_se_2", "agitatus_9_se_3", "agitatus_9_se_4");
			default -> {
			}
		}
	}

	private static boolean matchesAgitatus1(Holder<Biome> biome) {
		return isAnyDesertBiome(biome)
			|| biome.is(BiomeTags.IS_SAVANNA)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| isAnyTaigaBiome(biome)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(Biomes.BASALT_DELTAS);
	}

	/**
	 * Because && binds tighter than ||, End biomes always match, while the open-terrain tests
	 * apply only outside the Nether.
	 */
	private static boolean matchesAgitatus2(Holder<Biome> biome) {
		return biome.is(BiomeTags.IS_END)
			|| !biome.is(BiomeTags.IS_NETHER)
			&& (isAnyPlainsBiome(biome)
			|| biome.is(BiomeTags.IS_RIVER)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_SAVANNA)
			|| isOpenNoTreeBiome(biome));
	}

	private static boolean matchesAgitatus3(Holder<Biome> biome) {
		return biome.is(BiomeTags.IS_NETHER)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(BiomeTags.IS_JUNGLE)
			|| biome.is(BiomeTags.IS_FOREST)
			|| isDarkCreepyBiome(biome);
	}

	private static boolean matchesAgitatus4(Holder<Biome> biome) {
		return biome.is(BiomeTags.IS_SAVANNA)
			|| isMountainOrPeakBiome(biome)
			|| biome.is(BiomeTags.IS_FOREST)
			|| isSwampBiome(biome)
			|| isAnyTaigaBiome(biome)
			|| biome.is(Biomes.CHERRY_GROVE)
			|| biome.is(BiomeTags.IS_END);
	}

	private static boolean matchesAgitatus5(Holder<Biome> biome) {
		return isMountainOrPeakBiome(biome)
			|| biome.is(BiomeTags.IS_END)
			|| biome.is(BiomeTags.IS_NETHER)
			|| isSwampBiome(biome)
			|| isColdIcyBiome(biome)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| isAnyPlainsBiome(biome)
			|| biome.is(BiomeTags.IS_FOREST);
	}

	private static boolean matchesAgitatus6(Holder<Biome> biome) {
		return isDarkCreepyBiome(biome)
			|| isAnyDesertBiome(biome)
			|| biome.is(BiomeTags.IS_BADLANDS)
			|| biome.is(BiomeTags.IS_NETHER)
			|| isPeakBiome(biome);
	}

	private static boolean matchesAgitatus7(Holder<Biome> biome) {
		return isBeachBiome(biome)
			|| isMountainOrPeakBiome(biome)
			|| isAnyPlainsBiome(biome)
			|| biome.is(BiomeTags.IS_SAVANNA)
			|| isLightOpenBiome(biome);
	}

	private static boolean matchesAgitatus8(Holder<Biome> biome) {
		return biome.is(Biomes.CHERRY_GROVE)
			|| biome.is(BiomeTags.IS_END)
			|| isPeacefulBiome(biome)
			|| biome.is(BiomeTags.IS_FOREST);
	}

	private static boolean matchesAgitatus9(Holder<Biome> biome) {
		return biome.is(Biomes.CHERRY_GROVE)
			|| isPeacefulBiome(biome)
			|| isBeachBiome(biome)
			|| biome.is(BiomeTags.IS_END)
			|| isAnyPlainsBiome(biome)
			|| biome.is(BiomeTags.IS_FOREST)
			|| isAnyDesertBiome(biome)
			|| isEmptyBiome(biome);
	}

	/**
	 * Listed biomes, or any biome whose key path contains "cave", form the primary group, with
	 * lush caves always excluded. A holder without a key fails the path test.
	 */
	private static boolean isPrimaryBiomeGroup(Holder<Biome> biome) {
		if (biome.is(Biomes.DEEP_DARK)
			|| biome.is(Biomes.DRIPSTONE_CAVES)
			|| biome.is(Biomes.DARK_FOREST)
			|| biome.is(BiomeTags.IS_JUNGLE)
			|| biome.is(BiomeTags.IS_NETHER)) {
			return !biome.is(Biomes.LUSH_CAVES);
		}

		ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
		if (key == null) {
			return false;
		}

		String path = key.identifier().getPath();
		return path.contains("cave") && !biome.is(Biomes.LUSH_CAVES);
	}

	/**
	 * Lush caves are rejected first, so the Nether, deep dark and dripstone checks, and the path
	 * test after them, never re-admit lush caves.
	 */
	private static boolean isCaveOrNetherExceptLush(Holder<Biome> biome) {
		if (biome.is(Biomes.LUSH_CAVES)) {
			return false;
		}

		if (biome.is(BiomeTags.IS_NETHER)) {
			return true;
		}

		if (biome.is(Biomes.DEEP_DARK) || biome.is(Biomes.DRIPSTONE_CAVES)) {
			return true;
		}

		return biomePathContains(biome, "cave");
	}

	/**
	 * Unlike isCaveOrNetherExceptLush, this one includes lush caves.
	 */
	private static boolean isAnyCaveBiome(Holder<Biome> biome) {
		return biome.is(Biomes.LUSH_CAVES)
			|| biome.is(Biomes.DEEP_DARK)
			|| biome.is(Biomes.DRIPSTONE_CAVES)
			|| biomePathContains(biome, "cave");
	}

	/**
	 * Path substrings catch any biome, in any namespace, whose key path contains "mountain" or
	 * "peak", in addition to the tagged ones.
	 */
	private static boolean isMountainOrPeakBiome(Holder<Biome> biome) {
		return biome.is(BiomeTags.IS_MOUNTAIN)
			|| biome.is(BiomeTags.IS_HILL)
			|| isPeakBiome(biome)
			|| biomePathContains(biome, "mountain");
	}

	private static boolean isPeakBiome(Holder<Biome> biome) {
		return biome.is(Biomes.JAGGED_PEAKS)
			|| biome.is(Biomes.FROZEN_PEAKS)
			|| biome.is(Biomes.STONY_PEAKS)
			|| biomePathContains(biome, "peak");
	}

	private static boolean isAnyTaigaBiome(Holder<Biome> biome) {
		return biome.is(Biomes.TAIGA)
			|| biome.is(Biomes.SNOWY_TAIGA)
			|| biome.is(Biomes.OLD_GROWTH_PINE_TAIGA)
			|| biome.is(Biomes.OLD_GROWTH_SPRUCE_TAIGA)
			|| biomePathContains(biome, "taiga");
	}

	private static boolean isSwampBiome(Holder<Biome> biome) {
		return biome.is(Biomes.SWAMP)
			|| biome.is(Biomes.MANGROVE_SWAMP)
			|| biomePathContains(biome, "swamp");
	}

	private static boolean isBeachBiome(Holder<Biome> biome) {
		return biome.is(Biomes.BEACH)
			|| biome.is(Biomes.SNOWY_BEACH)
			|| biome.is(Biomes.STONY_SHORE)
			|| biomePathContains(biome, "beach");
	}

	/**
	 * The substring tests make any path containing "frozen", "ice", "snow" or "cold" count, such
	 * as "snowy_slopes".
	 */
	private static boolean isColdIcyBiome(Holder<Biome> biome) {
		return biome.is(Biomes.FROZEN_RIVER)
			|| biome.is(Biomes.FROZEN_OCEAN)
			|| biome.is(Biomes.DEEP_FROZEN_OCEAN)
			|| biome.is(Biomes.SNOWY_PLAINS)
			|| biome.is(Biomes.SNOWY_TAIGA)
			|| biome.is(Biomes.ICE_SPIKES)
			|| biome.is(Biomes.FROZEN_PEAKS)
			|| biomePathContains(biome, "frozen")
			|| biomePathContains(biome, "ice")
			|| biomePathContains(biome, "snow")
			|| biomePathContains(biome, "cold");
	}

	/**
	 * Starts from the cave/Nether set, which excludes lush caves, then adds named biomes and path
	 * keywords such as "dark" or "dead".
	 */
	private static boolean isDarkCreepyBiome(Holder<Biome> biome) {
		return isCaveOrNetherExceptLush(biome)
			|| biome.is(Biomes.DEEP_DARK)
			|| biome.is(Biomes.DARK_FOREST)
			|| biome.is(Biomes.SOUL_SAND_VALLEY)
			|| biome.is(Biomes.BASALT_DELTAS)
			|| biomePathContains(biome, "dark")
			|| biomePathContains(biome, "sulfur")
			|| biomePathContains(biome, "grave")
			|| biomePathContains(biome, "dead");
	}

	/**
	 * The Nether is excluded before any other test, so Nether biomes never count as open, even
	 * through a path keyword.
	 */
	private static boolean isOpenNoTreeBiome(Holder<Biome> biome) {
		return !biome.is(BiomeTags.IS_NETHER)
			&& (isAnyPlainsBiome(biome)
			|| isAnyDesertBiome(biome)
			|| biome.is(BiomeTags.IS_BADLANDS)
			|| biome.is(BiomeTags.IS_SAVANNA)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| biome.is(BiomeTags.IS_RIVER)
			|| isBeachBiome(biome)
			|| isMountainOrPeakBiome(biome)
			|| biomePathContains(biome, "meadow")
			|| biomePathContains(biome, "slope")
			|| biomePathContains(biome, "barrens"));
	}

	/**
	 * Open terrain that is not dark or creepy. A dark match wins over an open one.
	 */
	private static boolean isLightOpenBiome(Holder<Biome> biome) {
		return !isDarkCreepyBiome(biome) && isOpenNoTreeBiome(biome);
	}

	/**
	 * Both Nether and dark/creepy biomes are excluded before the peaceful list is tested.
	 */
	private static boolean isPeacefulBiome(Holder<Biome> biome) {
		return !biome.is(BiomeTags.IS_NETHER)
			&& !isDarkCreepyBiome(biome)
			&& (biome.is(Biomes.CHERRY_GROVE)
			|| biome.is(BiomeTags.IS_FOREST)
			|| isAnyPlainsBiome(biome)
			|| biome.is(BiomeTags.IS_RIVER)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| isBeachBiome(biome)
			|| isSwampBiome(biome)
			|| isAnyTaigaBiome(biome)
			|| biomePathContains(biome, "meadow")
			|| biomePathContains(biome, "grove"));
	}

	/**
	 * The Nether is excluded, after which End, open, desert, badlands, ocean, beach and keyword
	 * matches all count.
	 */
	private static boolean isEmptyBiome(Holder<Biome> biome) {
		return !biome.is(BiomeTags.IS_NETHER)
			&& (biome.is(BiomeTags.IS_END)
			|| isOpenNoTreeBiome(biome)
			|| isAnyDesertBiome(biome)
			|| biome.is(BiomeTags.IS_BADLANDS)
			|| biome.is(BiomeTags.IS_OCEAN)
			|| isBeachBiome(biome)
			|| biomePathContains(biome, "empty")
			|| biomePathContains(biome, "barrens"));
	}

	private static boolean isAnyPlainsBiome(Holder<Biome> biome) {
		return biome.is(Biomes.PLAINS)
			|| biome.is(Biomes.SUNFLOWER_PLAINS)
			|| biomePathContains(biome, "plains");
	}

	private static boolean isAnyDesertBiome(Holder<Biome> biome) {
		return biome.is(Biomes.DESERT)
			|| biomePathContains(biome, "desert");
	}

	/**
	 * Tests only the path of the biome key, never its namespace. A holder with no key always
	 * yields false.
	 */
	private static boolean biomePathContains(Holder<Biome> biome, String text) {
		ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
		if (key == null) {
			return false;
		}

		return key.identifier().getPath().contains(text);
	}

	/**
	 * Counts living entities other than the player that pass their own render-distance check, so
	 * the radius depends on each entity. Monsters count as hostile; animals, water animals and
	 * ambient creatures as passive; all others are ignored. A side is dominant at 70% or more,
	 * checked in integers: 7 hostile and 3 passive gives 700 >= 700, so hostile is dominant; 6 and
	 * 4 leaves neither side at 70%, so no mix is active. No counted entities also means no mix.
	 */
	private static EntityBalance evaluateEntityMix(LocalPlayer player, ClientLevel level) {
		int hostile = 0;
		int passive = 0;

		for (Entity entity : level.entitiesForRendering()) {
			if (entity == player || !entity.isAlive()) {
				continue;
			}

			double distanceSq = entity.distanceToSqr(player);
			if (!entity.shouldRenderAtSqrDistance(distanceSq)) {
				continue;
			}

			if (entity instanceof Monster) {
				hostile++;
				continue;
			}

			if (isPassiveEntity(entity)) {
				passive++;
			}
		}

		int total = hostile + passive;
		if (total == 0) {
			return new EntityBalance(hostile, passive, false, false);
		}

		if (hostile * 100 >= total * 70) {
			return new EntityBalance(hostile, passive, true, true);
		}

		if (passive * 100 >= total * 70) {
			return new EntityBalance(hostile, passive, true, false);
		}

		return new EntityBalance(hostile, passive, false, false);
	}

	/**
	 * Anything that is not a monster and not one of these three kinds, such as a villager or an
	 * item, is left out of the ratio entirely.
	 */
	private static boolean isPassiveEntity(Entity entity) {
		return entity instanceof Animal || entity instanceof WaterAnimal || entity instanceof AmbientCreature;
	}

	/**
	 * Keeps only allowlisted ids, in the given order, duplicates included, and returns an
	 * immutable list.
	 */
	private static List<String> songs(String... ids) {
		List<String> filtered = new ArrayList<>(ids.length);
		for (String id : ids) {
			if (AVAILABLE_SONGS.contains(id)) {
				filtered.add(id);
			}
		}
		return List.copyOf(filtered);
	}

	/**
	 * Sound-effect counterpart of songs(), filtered against AVAILABLE_SOUND_EFFECTS.
	 */
	private static List<String> seSongs(String... ids) {
		List<String> filtered = new ArrayList<>(ids.length);
		for (String id : ids) {
			if (AVAILABLE_SOUND_EFFECTS.contains(id)) {
				filtered.add(id);
			}
		}
		return List.copyOf(filtered);
	}

	private static void addSongIfAvailable(Set<String> tracks, String id) {
		if (AVAILABLE_SONGS.contains(id)) {
			tracks.add(id);
		}
	}

	private static void addSoundEffectsIfAvailable(Set<String> tracks, String... ids) {
		for (String id : ids) {
			if (AVAILABLE_SOUND_EFFECTS.contains(id)) {
				tracks.add(id);
			}
		}
	}

	/**
	 * Applies the song reuse map. Sound effects pass their own map to getOffCooldownTracks
	 * directly.
	 */
	private static List<String> getOffCooldownSongs(List<String> playlist, long schedulerTick) {
		return getOffCooldownTracks(playlist, schedulerTick, SONG_COOLDOWNS);
	}

	/**
	 * An id with no entry counts as available, because the default 0 is at or below any scheduler
	 * tick. An id becomes available again exactly on its stored tick: a song ending at tick 5000
	 * is stored as 7400 and returns to the candidates from tick 7400. The result is a fresh list
	 * in playlist order.
	 */
	private static List<String> getOffCooldownTracks(List<String> playlist, long schedulerTick, Map<String, Long> cooldowns) {
		List<String> tracks = new ArrayList<>(playlist.size());
		for (String trackId : playlist) {
			long availableAt = cooldowns.getOrDefault(trackId, 0L);
			if (schedulerTick >= availableAt) {
				tracks.add(trackId);
			}
		}

		return tracks;
	}

	/**
	 * active is false when nothing was counted or neither side reached 70%. hostileDominant is
	 * read only when active is true.
	 */
	private record EntityBalance(int hostile, int passive, boolean active, boolean hostileDominant) {
	}

	/**
	 * Failed results carry an empty id. A rollValue of -1 marks an attempt that stopped before the
	 * roll.
	 */
	private record AttemptResult(boolean played, int availableCount, double rollValue, String songId, String reason) {
		private static AttemptResult played(int availableCount, double rollValue, String songId) {
			return new AttemptResult(true, availableCount, rollValue, songId, "played");
		}

		private static AttemptResult failed(int availableCount, double rollValue, String reason) {
			return new AttemptResult(false, availableCount, rollValue, "", reason);
		}
	}

	/**
	 * Mutable record of one playing track. At most one exists per channel, in activeTrack and
	 * activeSoundEffectTrack. The two flags drive the startup-timeout check and decide whether the
	 * post-play cooldown applies when the track ends.
	 */
	private static final class ActiveTrack {
		private final String songId;
		private final SoundInstance sound;
		private final int postSongCooldownTicks;
		/**
		 * Scheduler tick of the play call, measured against the startup confirmation timeout.
		 */
		private final long startedAtTick;
		/**
		 * Set the first time the sound manager reports the sound active. Until then, inactivity
		 * means "not started yet" rather than "finished".
		 */
		private boolean confirmedStarted;
		/**
		 * Set once a context-switch fade begins. It stops a second fade from starting and skips
		 * the post-play cooldown when the sound ends.
		 */
		private boolean stoppingForContextSwitch;

		private ActiveTrack(String songId, SoundInstance sound, int postSongCooldownTicks, long startedAtTick) {
			this.songId = songId;
			this.sound = sound;
			this.postSongCooldownTicks = postSongCooldownTicks;
			this.startedAtTick = startedAtTick;
			this.confirmedStarted = false;
			this.stoppingForContextSwitch = false;
		}

		private String songId() {
			return songId;
		}

		private SoundInstance sound() {
			return sound;
		}

		private int postSongCooldownTicks() {
			return postSongCooldownTicks;
		}

		private long startedAtTick() {
			return startedAtTick;
		}

		private boolean confirmedStarted() {
			return confirmedStarted;
		}

		private void setConfirmedStarted(boolean confirmedStarted) {
			this.confirmedStarted = confirmedStarted;
		}

		private boolean stoppingForContextSwitch() {
			return stoppingForContextSwitch;
		}

		private void setStoppingForContextSwitch(boolean stoppingForContextSwitch) {
			this.stoppingForContextSwitch = stoppingForContextSwitch;
		}
	}

	/**
	 * Non-positional tickable sound: no attenuation, relative to the listener at the origin, so
	 * its loudness does not depend on where the player stands. Each tick the volume is baseVolume
	 * times the gliding time-of-day scale times a fade-in factor from 0.2 to 1.0. After
	 * startFadeOut, the volume instead falls linearly to zero and the sound stops itself.
	 */
	private static final class FadeInSoundInstance extends AbstractTickableSoundInstance {
		private final float baseVolume;
		private final int fadeTicks;
		private final int slideTicks;
		private float currentTimeScale;
		private float startScale;
		private float targetScale;
		private int elapsedTicks;
		private int slideElapsedTicks;
		private boolean fadingOut;
		private int fadeOutTicks;
		private int fadeOutElapsedTicks;
		private float fadeOutStartVolume;

		/**
		 * slideElapsedTicks starts equal to slideTicks, so no slide runs until the time-of-day
		 * target changes. The initial volume is 20% of base times scale, for example 1.0 × 0.8 ×
		 * 0.2 = 0.16, with a 0.0001 floor that keeps it above zero. Tick counts are clamped to at
		 * least 1 so the divisions in tick() never divide by zero.
		 */
		private FadeInSoundInstance(Identifier location, SoundSource source, float baseVolume, int fadeTicks, int slideTicks) {
			super(SoundEvent.createVariableRangeEvent(location), source, SoundInstance.createUnseededRandom());
			this.baseVolume = Math.max(0.0F, baseVolume);
			this.fadeTicks = Math.max(1, fadeTicks);
			this.slideTicks = Math.max(1, slideTicks);
			this.elapsedTicks = 0;
			this.slideElapsedTicks = this.slideTicks;
			this.currentTimeScale = getCurrentTimeBasedVolumeScale();
			this.startScale = currentTimeScale;
			this.targetScale = currentTimeScale;
			this.fadingOut = false;
			this.fadeOutTicks = 1;
			this.fadeOutElapsedTicks = 0;
			this.volume = Math.max(0.0001F, this.baseVolume * currentTimeScale * 0.2F);
			this.pitch = 1.0F;
			this.looping = false;
			this.delay = 0;
			this.attenuation = SoundInstance.Attenuation.NONE;
			this.relative = true;
			this.x = 0.0D;
			this.y = 0.0D;
			this.z = 0.0D;
		}

		/**
		 * For example, with fadeTicks 100 and a steady scale of 0.8, tick 50 gives a factor of 0.2
		 * + 0.8 × 0.5 = 0.6 and a volume of 0.48; from tick 100 on the factor stays at 1.0.
		 */
		@Override
		public void tick() {
			if (this.isStopped()) {
				return;
			}

			// During a fade-out the time scale is no longer updated; the volume drops linearly
			// from its captured start. For example, starting at 0.8 over 100 ticks, it is 0.6
			// after 25 ticks and 0 at 100, when stop() ends the sound.
			if (fadingOut) {
				fadeOutElapsedTicks++;
				float fadeOutProgress = Math.min(1.0F, (float) fadeOutElapsedTicks / fadeOutTicks);
				float nextVolume = fadeOutStartVolume * (1.0F - fadeOutProgress);
				this.volume = Math.max(0.0F, nextVolume);

				if (fadeOutProgress >= 1.0F) {
					this.stop();
				}
				return;
			}

			elapsedTicks++;
			updateTimeScale();

			float progress = Math.min(1.0F, (float) elapsedTicks / this.fadeTicks);
			float fadeFactor = 0.2F + (0.8F * progress);
			float fadeVolume = this.baseVolume * currentTimeScale * fadeFactor;
			this.volume = Math.max(0.0001F, fadeVolume);
		}

		/**
		 * Only the first call takes effect. It captures the current volume, with a 0.0001 floor,
		 * as the starting point of the fade.
		 */
		private void startFadeOut(int fadeOutTicks) {
			if (fadingOut) {
				return;
			}

			fadingOut = true;
			this.fadeOutTicks = Math.max(1, fadeOutTicks);
			this.fadeOutElapsedTicks = 0;
			this.fadeOutStartVolume = Math.max(0.0001F, this.volume);
		}

		/**
		 * When the requested scale moves by more than 0.0001, a new slide begins from the current
		 * value, even mid-slide, so the volume never jumps. For example, moving from 0.6 toward
		 * 0.8 over 400 ticks reaches 0.65 after 100 ticks.
		 */
		private void updateTimeScale() {
			float requestedScale = getCurrentTimeBasedVolumeScale();
			if (Math.abs(requestedScale - targetScale) > 0.0001F) {
				startScale = currentTimeScale;
				targetScale = requestedScale;
				slideElapsedTicks = 0;
			}

			if (slideElapsedTicks < slideTicks) {
				slideElapsedTicks++;
				float slideProgress = Math.min(1.0F, (float) slideElapsedTicks / slideTicks);
				currentTimeScale = startScale + ((targetScale - startScale) * slideProgress);
			} else {
				currentTimeScale = targetScale;
			}
		}
	}
}
