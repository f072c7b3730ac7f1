/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft;

/** Text colours; only the ones the mod names. */
public enum ChatFormatting { WHITE, YELLOW, RED }
