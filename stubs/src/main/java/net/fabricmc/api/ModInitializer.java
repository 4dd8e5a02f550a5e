// Plain stand-in for Fabric Loader, not its code: only what this mod uses, to build and try it here.
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
