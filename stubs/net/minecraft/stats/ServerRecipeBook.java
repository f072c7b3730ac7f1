/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.stats;

import net.minecraft.server.level.ServerPlayer;

/** A player's recipe book; sending it goes out on the player's connection. */
public class ServerRecipeBook {
    public void sendInitialRecipeBook(ServerPlayer player) { player.connection.send(this); }
}
