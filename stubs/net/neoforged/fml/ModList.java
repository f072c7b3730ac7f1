/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The mods the loader found; a run adds them. */
public final class ModList {
    /** One loaded mod: its container and its info in one. */
    public record Mod(String getModId, String getVersion, String getDisplayName) {
        public Mod getModInfo() { return this; }
    }

    private static final ModList INSTANCE = new ModList();
    private final List<Mod> mods = new ArrayList<>();

    public static ModList get() { return INSTANCE; }

    public void addMod(String id, String name, String version) { mods.add(new Mod(id, version, name)); }
    public List<Mod> getMods() { return List.copyOf(mods); }
    public Optional<Mod> getModContainerById(String id) { return mods.stream().filter(mod -> mod.getModId().equals(id)).findFirst(); }
    public boolean isLoaded(String id) { return getModContainerById(id).isPresent(); }
}
