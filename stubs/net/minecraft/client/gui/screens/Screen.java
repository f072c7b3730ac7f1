/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A full-window screen with a title. */
public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }
}
