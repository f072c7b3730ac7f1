/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

/** The registries a server uses; here the built-in ones. */
public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) { return new RegistryOps<>(ops); }
}
