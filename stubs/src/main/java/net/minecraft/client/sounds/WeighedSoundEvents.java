// Plain stand-in for the game (Minecraft), not its code: only what this mod uses, to build and try it here.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.resources.Identifier;

/** A sound event with the sound files it may play. */
public record WeighedSoundEvents(List<Identifier> sounds) {
}
