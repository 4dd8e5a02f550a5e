// Plain stand-in for the Fabric API, not its code: only what this mod uses, to build and try it here.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
	/** Run by Minecraft.tick() at the end of every client tick. */
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

	private ClientTickEvents() {
	}

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(Minecraft client);
	}
}
