/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

/** A kind of world offered on the create-world screen. */
public class WorldPreset {
    public WorldDimensions createWorldDimensions() { return new WorldDimensions(); }
}
