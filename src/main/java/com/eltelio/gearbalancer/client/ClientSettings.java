/*
 * Holds client settings in one lazily loaded instance. On first use it writes a default
 * client.json when none exists, and falls back to defaults when the file is empty or does not
 * parse.
 */
package com.eltelio.gearbalancer.client;

import com.eltelio.gearbalancer.Common;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Client-only settings, such as whether the pause-menu button shows, read from client.json in
 * the config folder.
 */
public final class ClientSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Loaded on the first get call and kept for the session; edits to the file are not re-read.
     */
    private static ClientSettings current;

    /**
     * Gson maps this field name directly to the JSON key, so renaming it changes the file format.
     */
    public boolean pause_menu_button = true;

    public static ClientSettings get() {
        if (current == null) {
            current = load();
        }
        return current;
    }

    private static ClientSettings load() {
        final Path file = Common.config().resolve("client.json");
        if (!Files.exists(file)) {
            final ClientSettings fresh = new ClientSettings();
            // A missing file is created with the defaults so the player has one to edit.
            Common.write(file, GSON.toJson(fresh));
            return fresh;
        }
        // A file that will not read is answered with defaults instead of a crash, and stays on
        // disk for the player to repair.
        try {
            final ClientSettings settings = GSON.fromJson(Common.read(file), ClientSettings.class);
            // Gson yields null for empty input, and that case also falls through to defaults.
            if (settings != null) {
                return settings;
            }
        } catch (final RuntimeException broken) {
            Common.LOGGER.warn("config/gear_balancer/client.json is not valid. Using the defaults", broken);
        }
        return new ClientSettings();
    }
}
