/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The client's connection to a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted as the client leaves a server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
