/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection; what is sent is kept in order, since no client reads it. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Object packet) { sent.add(packet); }

    /** The payload types the client said it reads (NeoForge); a run fills it. */
    public final java.util.Set<net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?>> channels = new java.util.HashSet<>();
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) { return channels.contains(type); }
}
