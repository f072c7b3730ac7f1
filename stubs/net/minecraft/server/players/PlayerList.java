/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The players on the server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> getPlayers() { return players; }
    public void placeNewPlayer(ServerPlayer player) { player.level().addFreshEntity(player); players.add(player); }
    public void remove(ServerPlayer player) { player.disconnect(); player.remove(Entity.RemovalReason.DISCARDED); players.remove(player); }
    public void broadcastSystemMessage(Component message, boolean overlay) { players.forEach(player -> player.sendSystemMessage(message)); }

    /** A fresh player in place of the old one, with the same profile and op level. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepInventory, Entity.RemovalReason reason) {
        old.remove(reason);
        ServerPlayer next = new ServerPlayer(old.level(), old.getGameProfile(), old.permissions());
        players.set(players.indexOf(old), next);
        old.level().addFreshEntity(next);
        return next;
    }
}
