// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

/** The biome tags this mod names, each minecraft:<name>. */
public final class BiomeTags {
	public static final TagKey<Biome> IS_BADLANDS = tag("is_badlands");
	public static final TagKey<Biome> IS_END = tag("is_end");
	public static final TagKey<Biome> IS_FOREST = tag("is_forest");
	public static final TagKey<Biome> IS_HILL = tag("is_hill");
	public static final TagKey<Biome> IS_JUNGLE = tag("is_jungle");
	public static final TagKey<Biome> IS_MOUNTAIN = tag("is_mountain");
	public static final TagKey<Biome> IS_NETHER = tag("is_nether");
	public static final TagKey<Biome> IS_OCEAN = tag("is_ocean");
	public static final TagKey<Biome> IS_RIVER = tag("is_river");
	public static final TagKey<Biome> IS_SAVANNA = tag("is_savanna");

	private BiomeTags() {
	}

	private static TagKey<Biome> tag(String name) {
		return new TagKey<>(Identifier.fromNamespaceAndPath("minecraft", name));
	}
}
