/*
 * Holds the mod id, the logger and the slot for the loader's Platform, and builds the data and
 * config folders from the paths that Platform reports. The mod fingerprint is computed lazily from
 * the installed mod list without this mod's own entry, so changing only this mod leaves it the
 * same. read and write catch IO errors, log them and return "" or false, so callers see failure
 * only through those values.
 */
package com.eltelio.gearbalancer;

import com.eltelio.gearbalancer.core.Snapshot;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

/** Shared constants, folders and file helpers. */
public final class Common {

    public static final String ID = "gear_balancer";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Filled by Platform.set; the folder and fingerprint helpers all reach it through
     * Platform.get, so it must be set before any of them run or they throw a NullPointerException.
     */
    static Platform platform;

    private static String fingerprint;

    private Common() {}

    /** The folder all of this mod's data lives in. */
    public static Path data() {
        return Platform.get().gameFolder().resolve(ID);
    }

    /** The folder the mod's hand-edited files live in. */
    public static Path config() {
        return Platform.get().configFolder().resolve(ID);
    }

    /** A fingerprint of the installed mods, leaving this one out; computed once. */
    public static synchronized String fingerprint() {
        if (fingerprint == null) {
            // The copy is a TreeMap, so Snapshot.fingerprint receives the mods in id order
            // whatever order the loader lists them in.
            Map<String, String> mods = new TreeMap<>(Platform.get().mods());
            mods.remove(ID);
            // Cached for the rest of the session: mods that appear in the list later do not change
            // it.
            fingerprint = Snapshot.fingerprint(mods);
        }
        return fingerprint;
    }

    /** The text of a file, or "" if it is not there or cannot be opened. */
    public static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        } catch (IOException broken) {
            LOGGER.error("Could not read {}", file, broken);
            return "";
        }
    }

    /** Writes a file out, through a copy, so a crash never leaves half of one behind. */
    public static boolean write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            // The temporary sits beside the target, so notes.json is first written as
            // notes.json.tmp in the same folder; a .tmp left behind by a failed write is
            // overwritten on the next attempt.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, text, StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets the finished copy take the place of the old file in one move.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException broken) {
            LOGGER.error("Could not write {}", file, broken);
            return false;
        }
    }
}
