// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
	private final Random random = new Random();

	public static RandomSource create() {
		return new RandomSource();
	}

	public double nextDouble() {
		return random.nextDouble();
	}

	public int nextInt(int bound) {
		return random.nextInt(bound);
	}
}
