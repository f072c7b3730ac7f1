/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu, shown outside any world. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }
}
