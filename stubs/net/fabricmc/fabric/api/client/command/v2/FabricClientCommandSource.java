/* Stand-in for Fabric API's interface of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;

/** Who runs a client command: the client itself. */
public interface FabricClientCommandSource {
    Minecraft getClient();
}
