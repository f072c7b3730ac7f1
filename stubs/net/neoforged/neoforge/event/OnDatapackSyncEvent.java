/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event;

import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

/** Posted when data packs are sent to players, after a reload or to one joining player. */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList players;

    public OnDatapackSyncEvent(PlayerList players) { this.players = players; }

    public PlayerList getPlayerList() { return players; }
}
