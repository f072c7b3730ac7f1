/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

/** The game client: the world and player it shows, the server it is joined to, its screens and options. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public ClientLevel level;
    public LocalPlayer player;
    private ServerData server;
    private boolean hosting;

    public static Minecraft getInstance() { return INSTANCE; }

    /** A run joins a world: on the given remote server, or, with none, one this client hosts. */
    public void join(ClientLevel level, LocalPlayer player, ServerData server) {
        this.level = level;
        this.player = player;
        this.server = server;
        hosting = server == null;
    }

    public boolean hasSingleplayerServer() { return hosting; }
    public ServerData getCurrentServer() { return server; }
}
