/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Payloads between the server and its players. A payload sent to a player is encoded with its registered codec
 * and what lands on the player's connection is the decoded copy; a client's payload is encoded, decoded and handed
 * to the receiver of its type.
 */
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    /** The types a client said it can take; a run fills it when a player with the mod joins. */
    public static final Map<ServerPlayer, Set<CustomPacketPayload.Type<?>>> CHANNELS = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    public record Context(ServerPlayer player) {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) { return CHANNELS.getOrDefault(player, Set.of()).contains(type); }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(PayloadTypeRegistry.clientboundPlay().wire(payload));
    }

    /** A client's payload arriving at the server. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(PayloadTypeRegistry.serverboundPlay().wire(payload), new Context(player));
    }
}
