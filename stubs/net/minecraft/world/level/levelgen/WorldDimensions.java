/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.levelgen;

/** The dimensions a preset makes; the stand-in server has one level, so this holds nothing. */
public record WorldDimensions() {}
