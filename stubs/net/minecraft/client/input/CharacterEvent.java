/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.input;

/** A typed character and the held modifiers. */
public record CharacterEvent(int codepoint, int modifiers) {}
