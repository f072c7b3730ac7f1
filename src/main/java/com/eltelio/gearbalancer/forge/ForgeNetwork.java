/*
 * Opens the "gear_balancer:sync" SimpleChannel and registers each payload kind under a running
 * index. Client-bound kinds hand payloads to `Sync.toClient`, and server-bound kinds call Sync
 * handlers with the sending player. Both run on the main thread. `KINDS` mirrors the registration
 * order, so `decode` can map a raw packet's first byte back to its reader. Also checks for the
 * channel on a player's connection and sends packets either way.
 */
package com.eltelio.gearbalancer.forge;

import com.eltelio.gearbalancer.sync.Payloads;
import com.eltelio.gearbalancer.sync.Sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Registration is plumbing; every handler lives in common {@code sync} code. */
public final class ForgeNetwork {
    private static final String VERSION = "1";
    /**
     * `acceptMissingOr` lets peers that lack the channel connect, which is why `present` checks
     * for it before sending.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("gear_balancer", "sync"), () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION), NetworkRegistry.acceptMissingOr(VERSION));

    /**
     * A kind's position in this list equals its message index.
     */
    private static final List<Payloads.Kind<?>> KINDS = new ArrayList<>();
    private static int next;

    private ForgeNetwork() {}

    /**
     * The registration order fixes the indexes: Hello 0, Chunk 1, Originals 2, Result 3, Want 4,
     * Edit 5. Reordering changes the wire ids, so both sides must run the same order.
     */
    static void register() {
        toClient(Payloads.Hello.TYPE);
        toClient(Payloads.Chunk.TYPE);
        toClient(Payloads.Originals.TYPE);
        toClient(Payloads.Result.TYPE);
        toServer(Payloads.Want.TYPE, (payload, player) -> Sync.want(player, payload.hash()));
        toServer(Payloads.Edit.TYPE, (payload, player) -> Sync.edit(player, payload));
    }

    private static <T extends Payloads.Payload> void toClient(Payloads.Kind<T> kind) {
        KINDS.add(kind);
        CHANNEL.registerMessage(next++, kind.type(), Payloads.Payload::write, kind.read(),
                (payload, ctx) -> {
                    // The payload is handled later on the main thread; the packet is marked
                    // handled at once.
                    ctx.get().enqueueWork(() -> Sync.toClient.accept(payload));
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    private static <T extends Payloads.Payload> void toServer(Payloads.Kind<T> kind, BiConsumer<T, ServerPlayer> handle) {
        KINDS.add(kind);
        CHANNEL.registerMessage(next++, kind.type(), Payloads.Payload::write, kind.read(),
                (payload, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    // A packet with no sender is dropped, but it is still marked handled.
                    if (sender != null) {
                        ctx.get().enqueueWork(() -> handle.accept(payload, sender));
                    }
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    static boolean present(ServerPlayer player) {
        // False when the player has no connection in `f_8906_`.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    static void send(ServerPlayer player, Payloads.Payload payload) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
    }

    static void sendToServer(Payloads.Payload payload) {
        CHANNEL.sendToServer(payload);
    }

    /** Decodes a copy of a raw packet on this channel; null for other channels or unknown indexes. */
    public static Payloads.Payload decode(ResourceLocation id, FriendlyByteBuf buffer) {
        if (!id.equals(new ResourceLocation("gear_balancer", "sync"))) {
            return null;
        }
        // Reads from a copy so the caller's buffer keeps its reader index. Example: a first byte
        // of 4 decodes with Want's reader, while 6 or above returns null.
        FriendlyByteBuf peeked = new FriendlyByteBuf(buffer.copy());
        int index = peeked.readUnsignedByte();
        return index < KINDS.size() ? KINDS.get(index).read().apply(peeked) : null;
    }
}
