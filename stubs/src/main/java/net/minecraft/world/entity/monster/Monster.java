// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.world.entity.monster;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class Monster extends Entity {
	public Monster(ClientLevel level, double x, double y, double z) {
		super(level, x, y, z);
	}
}
