/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.levelgen;

/** A new world's seed and whether it gets structures and a bonus chest. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {}
