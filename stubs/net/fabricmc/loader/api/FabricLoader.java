/* Stand-in for Fabric Loader's interface of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** The game folder and the loaded mods; a run sets the folder and adds the mods it loads. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of(".");
    private final List<ModContainer> mods = new ArrayList<>();

    public static FabricLoader getInstance() { return INSTANCE; }

    public void setGameDir(Path gameDir) { this.gameDir = gameDir; }
    public void addMod(String id, String name, String version) { mods.add(new ModContainer(new ModMetadata(id, name, new Version(version)))); }

    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    public Collection<ModContainer> getAllMods() { return List.copyOf(mods); }
    public Optional<ModContainer> getModContainer(String id) { return mods.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst(); }
    public boolean isModLoaded(String id) { return getModContainer(id).isPresent(); }

    public record ModContainer(ModMetadata getMetadata) {}
    public record ModMetadata(String getId, String getName, Version getVersion) {}
    public record Version(String getFriendlyString) {}
}
