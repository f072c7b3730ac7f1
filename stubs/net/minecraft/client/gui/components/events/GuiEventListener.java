/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes input. */
public interface GuiEventListener {}
