/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The game client: the world and player it shows, the server it is joined to, its screens, options and queued tasks.
 * Joining, starting a new world's server and the frame loop (runTasks) are the host's part, played by a run.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = Font.DEFAULT;
    private final SoundManager sounds = new SoundManager();
    public ClientLevel level;
    public LocalPlayer player;
    /** The game folder, with worlds in its saves folder; a run sets it. */
    public Path gameDirectory = Path.of(".");
    /** Starts the server of a world just created in the saves folder and joins it; a run sets it. */
    public Consumer<String> worldOpener = folder -> {};
    /** What the loader runs when the client leaves a world. */
    public final List<Runnable> disconnectListeners = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData server;
    private IntegratedServer host;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Joins the player's level over the connection: on the given remote server, or on the server this client hosts. */
    public void join(LocalPlayer player, ClientPacketListener connection, ServerData server, IntegratedServer host) {
        this.player = player;
        this.level = (ClientLevel) player.level();
        this.connection = connection;
        this.server = server;
        this.host = host;
    }

    public void disconnectFromWorld(Component reason) {
        if (level == null) return;
        level = null;
        player = null;
        connection = null;
        server = null;
        host = null;
        disconnectListeners.forEach(Runnable::run);
    }

    public SoundManager getSoundManager() { return sounds; }
    public boolean hasSingleplayerServer() { return host != null; }
    public IntegratedServer getSingleplayerServer() { return host; }
    public ServerData getCurrentServer() { return server; }
    public ClientPacketListener getConnection() { return connection; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(getLevelSource(), folder -> worldOpener.accept(folder)); }
    public LevelStorageSource getLevelSource() { return new LevelStorageSource(gameDirectory.resolve("saves")); }

    /** Queues the task for the next frame. */
    public void schedule(Runnable task) { tasks.add(task); }
    /** Runs the task now: a run has only the game thread. */
    public void execute(Runnable task) { task.run(); }
    /** One frame's queued tasks. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
