// Plain stand-in for the Fabric API, not its code: only what this mod uses, to build and try it here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
	private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

	private HudElementRegistry() {
	}

	public static void addLast(Identifier id, HudElement element) {
		ELEMENTS.put(id, element);
	}

	/** For the stand-in host, which draws them in this order. */
	public static Collection<HudElement> elements() {
		return ELEMENTS.values();
	}
}
