// Plain stand-in for the Fabric API, not its code: only what this mod uses, to build and try it here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudElement {
	void render(GuiGraphicsExtractor graphics, float tickDelta);
}
