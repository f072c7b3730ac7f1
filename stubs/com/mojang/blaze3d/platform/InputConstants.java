/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package com.mojang.blaze3d.platform;

/** Key codes; UNKNOWN is no key at all. */
public final class InputConstants {
    public record Key(int getValue) {}

    public static final Key UNKNOWN = new Key(-1);
}
