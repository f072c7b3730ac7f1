/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE }
