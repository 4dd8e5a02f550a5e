// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class Entity {
	private static final double RENDER_DISTANCE = 64.0D;

	private final ClientLevel level;
	private final double x;
	private final double y;
	private final double z;

	public Entity(ClientLevel level, double x, double y, double z) {
		this.level = level;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public ClientLevel level() {
		return level;
	}

	/** Nothing here hurts an entity, so every one stays alive. */
	public boolean isAlive() {
		return true;
	}

	public double distanceToSqr(Entity other) {
		double dx = x - other.x;
		double dy = y - other.y;
		double dz = z - other.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public boolean shouldRenderAtSqrDistance(double distanceSq) {
		return distanceSq < RENDER_DISTANCE * RENDER_DISTANCE;
	}

	public BlockPos blockPosition() {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}
}
