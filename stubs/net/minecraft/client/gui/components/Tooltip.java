/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown while the pointer rests on a widget. */
public record Tooltip(Component message) {
    public static Tooltip create(Component message) { return new Tooltip(message); }
}
