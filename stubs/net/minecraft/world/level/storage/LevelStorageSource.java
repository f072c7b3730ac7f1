/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The saves folder and access to one world folder in it. */
public class LevelStorageSource {
    private final Path saves;

    public LevelStorageSource(Path saves) { this.saves = saves; }

    /** Makes a new world's folder. */
    public void create(String folder) {
        try {
            Files.createDirectories(saves.resolve(folder));
        } catch (IOException broken) {
            throw new java.io.UncheckedIOException(broken);
        }
    }

    public LevelStorageAccess createAccess(String folder) { return new LevelStorageAccess(saves.resolve(folder)); }

    public static class LevelStorageAccess implements AutoCloseable {
        private final Path folder;

        LevelStorageAccess(Path folder) { this.folder = folder; }

        /** Deletes the world folder and everything in it. */
        public void deleteLevel() throws IOException {
            if (!Files.exists(folder)) return;
            try (Stream<Path> all = Files.walk(folder)) {
                for (Path path : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }

        @Override public void close() {}
    }
}
