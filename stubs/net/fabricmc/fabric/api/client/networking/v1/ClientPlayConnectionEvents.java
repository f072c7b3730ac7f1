/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>(all -> (handler, game) -> all.forEach(each -> each.onPlayDisconnect(handler, game)));

    public interface Disconnect { void onPlayDisconnect(ClientPacketListener handler, Minecraft game); }
}
