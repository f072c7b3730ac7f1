/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.input;

/** Which mouse button (0 left, 1 right, 2 middle) and the held modifiers. */
public record MouseButtonInfo(int button, int modifiers) {}
