/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core;

public interface HolderLookup {
    /** Where codecs look registered things up. */
    interface Provider {}
}
