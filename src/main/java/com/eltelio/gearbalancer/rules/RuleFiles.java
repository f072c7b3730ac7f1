/*
 * The rule files live in config/gear_balancer/rules, one JSON file per name that
 * SyncCodec.safeName accepts. files reads them all, sorted by name; readme writes a short guide
 * into the folder the first time.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.SyncCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The rule files in the config folder. */
public final class RuleFiles {

    private static final String README = """
            Gear Balancer rule files

            Every .json file in this folder is a rule file; they are read in name order and
            applied when the server starts, on /reload and on /gearbalancer reload. Each file
            holds a list of rules: what they select (items, tags, kinds, mobs, blocks or recipes)
            and the changes they make. A file with an error keeps the last good rules running and
            the error is written to the log. Edits made in the Balance screen are saved here, and
            the file they replace is kept in backup/.
            """;

    private RuleFiles() {}

    /** The folder the rule files live in. */
    public static Path folder() {
        return Common.config().resolve("rules");
    }

    /** Every rule file by name, in name order. */
    public static Map<String, String> files() {
        Map<String, String> out = new TreeMap<>();
        Path folder = folder();
        if (!Files.isDirectory(folder)) return out;
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String name = file.getFileName().toString();
                if (SyncCodec.safeName(name)) out.put(name, Common.read(file));
            });
        } catch (IOException broken) {
            Common.LOGGER.warn("Could not list {}", folder, broken);
        }
        return out;
    }

    /** Writes the folder's guide when it is not there yet. */
    public static void readme() {
        Path file = folder().resolve("README.txt");
        if (!Files.exists(file)) Common.write(file, README);
    }
}
