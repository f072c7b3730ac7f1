/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game folder, which a run sets, and the config folder inside it. */
public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path game = Path.of(".");

    public static void setGameDir(Path folder) { game = folder; }

    public Path get() { return this == GAMEDIR ? game : game.resolve("config"); }
}
