/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft;

/** The game's version; the stand-in has its own name. */
public final class SharedConstants {
    public record WorldVersion(String name) {}

    public static WorldVersion getCurrentVersion() { return new WorldVersion("stand-in"); }
}
