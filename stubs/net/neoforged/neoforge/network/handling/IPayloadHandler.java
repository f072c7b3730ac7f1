/* Stand-in for NeoForge's interface of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.network.handling;

/** What runs when a payload of one type arrives. */
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
