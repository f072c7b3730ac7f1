/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;

/** The data packs and features a new world starts with; DEFAULT has every feature. */
public record WorldDataConfiguration(FeatureFlagSet enabledFeatures) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(FeatureFlagSet.ALL);
}
