/*
 * Serves as both the common and client-side mod entry point; the common path only logs, while the
 * client path initializes the music controller before logging.
 */
package com.alberia.newmusic;

import com.mojang.logging.LogUtils;
import com.alberia.newmusic.client.ClientMusicController;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;

public class NewMusicMod implements ModInitializer, ClientModInitializer {
    public static final String MOD_ID = "newmusic";
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        LOGGER.info("NewMusic Fabric mod initialized");
    }

    @Override
    public void onInitializeClient() {
        // Called only from the client entry point, so a dedicated server never sets up the
        // controller.
        ClientMusicController.init();
        LOGGER.info("NewMusic Fabric client initialized");
    }
}
