/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shown when the connection to a world is lost, with the reason. */
public class DisconnectedScreen extends Screen {
    public DisconnectedScreen(Component reason) { super(reason); }
}
