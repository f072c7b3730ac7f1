/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound by name. */
public record SoundEvent(Identifier location) {}
