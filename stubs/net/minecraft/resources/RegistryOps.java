/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

/** A format that can look up registered things; lookups go to the built-in registries. */
public record RegistryOps<T>(DynamicOps<T> delegate) implements DynamicOps<T> {}
