/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted after the items' default components were bound again, saying why. */
public class DefaultDataComponentsBoundEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    private final UpdateCause cause;

    public DefaultDataComponentsBoundEvent(UpdateCause cause) { this.cause = cause; }

    public UpdateCause getUpdateCause() { return cause; }
}
