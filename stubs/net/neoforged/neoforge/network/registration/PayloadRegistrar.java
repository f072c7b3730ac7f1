/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The payload types a mod registers, each with its codec and handler, one table per direction. A payload that
 * arrives is encoded and decoded with its codec and handed to its handler; work it enqueues runs at once, on
 * the one thread a run has.
 */
public class PayloadRegistrar {
    private record Registered<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<CustomPacketPayload.Type<?>, Registered<?>> TO_CLIENT = new HashMap<>(), TO_SERVER = new HashMap<>();
    /** A run has one mod on both sides, so no connection is refused for a missing payload: every one is optional here. */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type, new Registered<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type, new Registered<>(codec, handler));
        return this;
    }

    /** A payload arriving at the client, whose player is given. */
    public static void receiveOnClient(Player player, CustomPacketPayload payload) { receive(TO_CLIENT, player, payload); }
    /** A payload arriving at the server from the given player. */
    public static void receiveOnServer(Player player, CustomPacketPayload payload) { receive(TO_SERVER, player, payload); }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(Map<CustomPacketPayload.Type<?>, Registered<?>> table, Player player, T payload) {
        Registered<T> registered = (Registered<T>) table.get(payload.type());
        if (registered == null) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registered.codec().encode(buffer, payload);
        registered.handler().handle(registered.codec().decode(buffer), new IPayloadContext() {
            public Player player() { return player; }
            public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
        });
    }
}
