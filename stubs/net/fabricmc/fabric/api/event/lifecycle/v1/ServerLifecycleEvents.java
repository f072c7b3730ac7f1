/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(all -> server -> all.forEach(each -> each.onServerStarting(server)));
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(all -> server -> all.forEach(each -> each.onServerStarted(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(all -> server -> all.forEach(each -> each.onServerStopped(server)));
    public static final Event<StartDataPackReload> START_DATA_PACK_RELOAD = new Event<>(all -> (server, resources) -> all.forEach(each -> each.startDataPackReload(server, resources)));
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>(all -> (server, resources, success) -> all.forEach(each -> each.endDataPackReload(server, resources, success)));

    public interface ServerStarting { void onServerStarting(MinecraftServer server); }
    public interface ServerStarted { void onServerStarted(MinecraftServer server); }
    public interface ServerStopped { void onServerStopped(MinecraftServer server); }
    /** resources stands for the reloaded data packs, which no run has. */
    public interface StartDataPackReload { void startDataPackReload(MinecraftServer server, Object resources); }
    /**
     * resources is a plain Object here as well, where Fabric API passes the server's
     * LifecycledResourceManager.
     */
    public interface EndDataPackReload { void endDataPackReload(MinecraftServer server, Object resources, boolean success); }
}
