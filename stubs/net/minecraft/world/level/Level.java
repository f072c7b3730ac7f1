/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;

public abstract class Level {
    public abstract boolean isClientSide();
    public abstract long getGameTime();
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.ALL; }
}
