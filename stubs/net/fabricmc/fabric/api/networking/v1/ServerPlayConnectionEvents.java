/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** handler is the joining player's connection; sender stands for the packet sender, which no run needs. */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(all -> (handler, sender, server) -> all.forEach(each -> each.onPlayReady(handler, sender, server)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(all -> (handler, server) -> all.forEach(each -> each.onPlayDisconnect(handler, server)));

    public interface Join { void onPlayReady(ServerGamePacketListenerImpl handler, Object sender, MinecraftServer server); }
    public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server); }
}
