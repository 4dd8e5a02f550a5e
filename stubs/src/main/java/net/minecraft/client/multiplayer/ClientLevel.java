// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;

/** A level with one biome everywhere. */
public class ClientLevel {
	private final Holder<Biome> biome;
	private final List<Entity> entities = new ArrayList<>();
	private long clockTime;
	private boolean raining;
	private boolean thundering;

	public ClientLevel(Holder<Biome> biome) {
		this.biome = biome;
	}

	public Holder<Biome> getBiome(BlockPos pos) {
		return biome;
	}

	public Iterable<Entity> entitiesForRendering() {
		return entities;
	}

	public long getOverworldClockTime() {
		return clockTime;
	}

	public boolean isRaining() {
		return raining;
	}

	public boolean isThundering() {
		return thundering;
	}

	// The host's part.

	public void addEntity(Entity entity) {
		entities.add(entity);
	}

	public void setClockTime(long clockTime) {
		this.clockTime = clockTime;
	}

	public void setWeather(boolean raining, boolean thundering) {
		this.raining = raining;
		this.thundering = thundering;
	}
}
