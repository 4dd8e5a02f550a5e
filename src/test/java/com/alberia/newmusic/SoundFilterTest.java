package com.alberia.newmusic;

import static com.alberia.newmusic.Client.F6;
import static com.alberia.newmusic.Client.MC;
import static com.alberia.newmusic.Client.press;
import static com.alberia.newmusic.Client.tick;
import static com.alberia.newmusic.Client.tickUntilStart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alberia.newmusic.mixin.SoundManagerMixin;

import java.lang.reflect.Method;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class SoundFilterTest {
	@Test
	void f6ChoosesWhatTheSoundManagerMixinCancels() throws Exception {
		MC.getMusicManager().startPlaying();
		SoundInstance vanilla = MC.getSoundManager().playing().iterator().next();
		String start = tickUntilStart();
		SoundInstance custom = MC.getSoundManager().playing().stream().filter(sound -> sound != vanilla).findFirst().orElseThrow();

		// NewMusic mode: the game's music is cancelled, this mod's sounds pass.
		assertTrue(cancels(vanilla));
		assertFalse(cancels(custom));
		assertFalse(cancels(null));

		// Vanilla mode stops this mod's track at once and cancels its sounds.
		assertTrue(press(F6).contains("sound end " + custom.getIdentifier()), start);
		assertTrue(cancels(custom));
		assertFalse(cancels(vanilla));
		assertTrue(tick(3000).stream().noneMatch(line -> line.startsWith("sound start newmusic:")));

		// Back in NewMusic mode the game's music is stopped.
		MC.getMusicManager().startPlaying();
		assertTrue(press(F6).contains("sound end minecraft:music.menu"));
	}

	/** Runs the mixin's handler as the game's play() would at its head. */
	private static boolean cancels(SoundInstance sound) throws Exception {
		Method handler = SoundManagerMixin.class.getDeclaredMethod("newmusic$cancelFilteredSound", SoundInstance.class, CallbackInfoReturnable.class);
		handler.setAccessible(true);
		CallbackInfoReturnable<SoundEngine.PlayResult> callback = new CallbackInfoReturnable<>("play", true);
		handler.invoke(new SoundManagerMixin(), sound, callback);
		assertEquals(callback.isCancelled() ? SoundEngine.PlayResult.NOT_STARTED : null, callback.getReturnValue());
		return callback.isCancelled();
	}
}
