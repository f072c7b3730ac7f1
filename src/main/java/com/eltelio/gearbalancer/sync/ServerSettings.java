/*
 * Loads the server-side sync options from server.json in the mod's config folder with Gson. When
 * the file is missing, it writes a default file first. The field names are the JSON keys, so
 * renaming a field changes the file format.
 */
package com.eltelio.gearbalancer.sync;

import com.eltelio.gearbalancer.Common;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ServerSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean editing = true;
    public boolean allow_remote_editing = true;
    /**
     * Sync.canView reads this: "off" and "operators" limit viewing, and any other value lets
     * everyone view.
     */
    public String viewer = "everyone";
    public boolean allow_world_changes = false;

    /**
     * A file that fails to parse yields defaults with editing switched off, so a broken file
     * cannot leave editing on. A file that parses to null, such as an empty one, gets plain
     * defaults.
     */
    public static ServerSettings load() {
        Path file = Common.config().resolve("server.json");
        if (!Files.exists(file)) {
            ServerSettings fresh = new ServerSettings();
            Common.write(file, GSON.toJson(fresh));
            return fresh;
        }
        ServerSettings settings;
        try {
            settings = GSON.fromJson(Common.read(file), ServerSettings.class);
        } catch (JsonParseException broken) {
            Common.LOGGER.error("config/gear_balancer/server.json is not valid. Editing is off until it is fixed", broken);
            ServerSettings safe = new ServerSettings();
            safe.editing = false;
            return safe;
        }
        if (settings == null) return new ServerSettings();
        // An explicit null in the file would leave viewer null, and the string switch in canView
        // would throw on it, so it is reset to everyone.
        if (settings.viewer == null) settings.viewer = "everyone";
        return settings;
    }
}
