// Plain stand-in for the Fabric API, not its code: only what this mod uses, to build and try it here.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** For the stand-in host, which runs the listeners in the order they registered. */
	public List<T> listeners() {
		return listeners;
	}
}
