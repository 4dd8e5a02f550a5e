// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public LocalPlayer player;
	public ClientLevel level;
	public final Gui gui = new Gui();
	public final Options options = new Options();
	public final Font font = new Font();
	private final SoundManager soundManager = new SoundManager();
	private final MusicManager musicManager = new MusicManager(soundManager);
	private boolean paused;
	private int clientTicks;

	private Minecraft() {
	}

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public boolean isPaused() {
		return paused;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public MusicManager getMusicManager() {
		return musicManager;
	}

	// What follows is the host's part, which the real game does in its own way.

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** One client tick: the sound manager first (unless paused), then the end-of-tick listeners. */
	public void tick() {
		clientTicks++;
		if (!paused) {
			soundManager.tick();
		}
		for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
			listener.onEndTick(this);
		}
	}

	/** Queues one click on every registered mapping bound to the key. */
	public void pressKey(int keyCode) {
		for (KeyMapping mapping : KeyMappingHelper.mappings()) {
			mapping.press(keyCode);
		}
	}

	/** Draws one frame of the HUD; each text drawn is printed. */
	public void renderHud() {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		for (HudElement element : HudElementRegistry.elements()) {
			element.render(graphics, 1.0F);
		}
	}

	/** Enters the level with the player at 0 64 0, closing the screen. */
	public void joinLevel(ClientLevel level) {
		this.level = level;
		this.player = new LocalPlayer(level, 0.0D, 64.0D, 0.0D);
		level.addEntity(player);
		gui.setScreen(null);
	}

	public void leaveLevel() {
		player = null;
		level = null;
	}

	/** Prints a line that starts with the client tick count. */
	public void print(String line) {
		System.out.println("[" + clientTicks + "] " + line);
	}
}
