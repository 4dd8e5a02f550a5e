// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.world.level.biome;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the biomes this mod names, each minecraft:<name>. */
public final class Biomes {
	public static final ResourceKey<Biome> BASALT_DELTAS = key("basalt_deltas");
	public static final ResourceKey<Biome> BEACH = key("beach");
	public static final ResourceKey<Biome> CHERRY_GROVE = key("cherry_grove");
	public static final ResourceKey<Biome> DARK_FOREST = key("dark_forest");
	public static final ResourceKey<Biome> DEEP_DARK = key("deep_dark");
	public static final ResourceKey<Biome> DEEP_FROZEN_OCEAN = key("deep_frozen_ocean");
	public static final ResourceKey<Biome> DESERT = key("desert");
	public static final ResourceKey<Biome> DRIPSTONE_CAVES = key("dripstone_caves");
	public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean");
	public static final ResourceKey<Biome> FROZEN_PEAKS = key("frozen_peaks");
	public static final ResourceKey<Biome> FROZEN_RIVER = key("frozen_river");
	public static final ResourceKey<Biome> ICE_SPIKES = key("ice_spikes");
	public static final ResourceKey<Biome> JAGGED_PEAKS = key("jagged_peaks");
	public static final ResourceKey<Biome> LUSH_CAVES = key("lush_caves");
	public static final ResourceKey<Biome> MANGROVE_SWAMP = key("mangrove_swamp");
	public static final ResourceKey<Biome> MUSHROOM_FIELDS = key("mushroom_fields");
	public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
	public static final ResourceKey<Biome> OLD_GROWTH_PINE_TAIGA = key("old_growth_pine_taiga");
	public static final ResourceKey<Biome> OLD_GROWTH_SPRUCE_TAIGA = key("old_growth_spruce_taiga");
	public static final ResourceKey<Biome> PLAINS = key("plains");
	public static final ResourceKey<Biome> SNOWY_BEACH = key("snowy_beach");
	public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
	public static final ResourceKey<Biome> SNOWY_TAIGA = key("snowy_taiga");
	public static final ResourceKey<Biome> SOUL_SAND_VALLEY = key("soul_sand_valley");
	public static final ResourceKey<Biome> STONY_PEAKS = key("stony_peaks");
	public static final ResourceKey<Biome> STONY_SHORE = key("stony_shore");
	public static final ResourceKey<Biome> SUNFLOWER_PLAINS = key("sunflower_plains");
	public static final ResourceKey<Biome> SWAMP = key("swamp");
	public static final ResourceKey<Biome> TAIGA = key("taiga");

	private Biomes() {
	}

	/**
	 * Unlike the game, whose biome keys also carry the biome registry's name, a key here holds
	 * only its minecraft identifier, so any two keys with equal identifiers are equal.
	 */
	private static ResourceKey<Biome> key(String name) {
		return new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", name));
	}
}
