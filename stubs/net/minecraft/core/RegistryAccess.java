/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/** The registries a server uses: the built-in ones, and world presets. */
public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    private final Registry<WorldPreset> worldPresets = new Registry<>(Registries.WORLD_PRESET);

    private RegistryAccess() { Registry.register(worldPresets, WorldPresets.FLAT.identifier(), new WorldPreset()); }

    /** The registries built from data; here only the world presets. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        if (key.equals(Registries.WORLD_PRESET)) return (Registry<T>) worldPresets;
        throw new IllegalStateException("Missing registry " + key.identifier());
    }

    public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) { return new RegistryOps<>(ops); }
}
