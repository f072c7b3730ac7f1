/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

/** A player's connection; what is sent is kept in order, since no client reads it. */
public class ServerGamePacketListenerImpl {
    public final List<Object> sent = new ArrayList<>();

    public void send(Object packet) { sent.add(packet); }
}
