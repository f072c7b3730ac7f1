/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** One sound to play, at a pitch. */
public record SimpleSoundInstance(SoundEvent sound, float pitch) {
    /** A sound of the interface, heard the same everywhere. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return new SimpleSoundInstance(sound, pitch); }
}
