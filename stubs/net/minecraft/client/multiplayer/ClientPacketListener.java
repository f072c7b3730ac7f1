/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/** The client's connection to a server; what it sends goes to the server the run joined it to. */
public class ClientPacketListener {
    private final Consumer<Object> server;

    public ClientPacketListener(Consumer<Object> server) { this.server = server; }

    public void send(Object packet) { server.accept(packet); }
}
