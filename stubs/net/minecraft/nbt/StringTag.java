/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.nbt;

public record StringTag(String value) {
    public static StringTag valueOf(String value) { return new StringTag(value); }
}
