// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
	public LocalPlayer(ClientLevel level, double x, double y, double z) {
		super(level, x, y, z);
	}
}
