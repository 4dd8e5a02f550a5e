package com.alberia.newmusic.mixin;

import com.alberia.newmusic.client.ClientMusicController;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundManager.class)
public class SoundManagerMixin {
	/**
	 * Every sound passes here before it plays, so vanilla music in NewMusic mode, and newmusic
	 * sounds in Vanilla mode, never start.
	 */
	@Inject(method = "play", at = @At("HEAD"), cancellable = true)
	private void newmusic$cancelFilteredSound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> callback) {
		if (ClientMusicController.shouldCancelSound(sound)) {
			callback.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
		}
	}
}
