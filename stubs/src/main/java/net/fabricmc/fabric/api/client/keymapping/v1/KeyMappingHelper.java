// Plain stand-in for the Fabric API, not its code: only what this mod uses, to build and try it here.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

	private KeyMappingHelper() {
	}

	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		MAPPINGS.add(mapping);
		return mapping;
	}

	/** For the stand-in host: a key press reaches every registered mapping. */
	public static List<KeyMapping> mappings() {
		return MAPPINGS;
	}
}
