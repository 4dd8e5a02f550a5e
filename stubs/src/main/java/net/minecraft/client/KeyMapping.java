// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
	private final int keyCode;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
		this.keyCode = keyCode;
	}

	public boolean consumeClick() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	/** The host's key press: one click queued when the key is this mapping's. */
	public void press(int keyCode) {
		if (keyCode == this.keyCode) {
			clickCount++;
		}
	}

	public record Category(Identifier id) {
		public static Category register(Identifier id) {
			return new Category(id);
		}
	}
}
