/*
 * Defines the network messages of the sync exchange, each with a type id under the gear_balancer
 * namespace and a codec that writes its fields in declared order. The server opens with Hello,
 * carrying the rule hash, the part count and the player's view and edit rights. A client asking
 * for that hash with Want receives the packed rules as numbered Chunk parts. Edits travel the
 * other way as numbered Edit parts and are answered with one Result. Originals carries a JSON text
 * of gun values.
 */
package com.eltelio.gearbalancer.sync;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class Payloads {
    private Payloads() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> named(String path) {
        return (CustomPacketPayload.Type<T>) new CustomPacketPayload.Type(Identifier.fromNamespaceAndPath("gear_balancer", path));
    }

    public record Hello(String hash, int count, boolean view, boolean edit) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = Payloads.named("hello");
        /**
         * The order of pairs in composite is the order on the wire, so inserting or reordering a
         * field breaks peers still using the old layout.
         */
        public static final StreamCodec<ByteBuf, Hello> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Hello::hash,
                ByteBufCodecs.VAR_INT, Hello::count,
                ByteBufCodecs.BOOL, Hello::view,
                ByteBufCodecs.BOOL, Hello::edit,
                Hello::new
        );

        @Override
        public Type<Hello> type() {
            return TYPE;
        }
    }

    public record Want(String hash) implements CustomPacketPayload {
        public static final Type<Want> TYPE = Payloads.named("want");
        public static final StreamCodec<ByteBuf, Want> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Want::hash,
                Want::new
        );

        @Override
        public Type<Want> type() {
            return TYPE;
        }
    }

    /**
     * index is zero-based and count is the total number of parts, as Sync.want sends them; hash
     * ties every part to one packed rule set.
     */
    public record Chunk(String hash, int index, int count, byte[] data) implements CustomPacketPayload {
        public static final Type<Chunk> TYPE = Payloads.named("chunk");
        public static final StreamCodec<ByteBuf, Chunk> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Chunk::hash,
                ByteBufCodecs.VAR_INT, Chunk::index,
                ByteBufCodecs.VAR_INT, Chunk::count,
                ByteBufCodecs.BYTE_ARRAY, Chunk::data,
                Chunk::new
        );

        @Override
        public Type<Chunk> type() {
            return TYPE;
        }
    }

    /**
     * Uses the same part layout as Chunk, but keyed by an edit id that the sender picks; Sync.edit
     * joins the parts per player and id.
     */
    public record Edit(String id, int index, int count, byte[] data) implements CustomPacketPayload {
        public static final Type<Edit> TYPE = Payloads.named("edit");
        public static final StreamCodec<ByteBuf, Edit> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Edit::id,
                ByteBufCodecs.VAR_INT, Edit::index,
                ByteBufCodecs.VAR_INT, Edit::count,
                ByteBufCodecs.BYTE_ARRAY, Edit::data,
                Edit::new
        );

        @Override
        public Type<Edit> type() {
            return TYPE;
        }
    }

    public record Originals(String json) implements CustomPacketPayload {
        public static final Type<Originals> TYPE = Payloads.named("originals");
        /**
         * Unlike the other strings here, the JSON uses an explicit length limit of 1048576, well
         * above the default string codec's limit, so a large originals table still fits.
         */
        public static final StreamCodec<ByteBuf, Originals> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(1048576), Originals::json,
                Originals::new
        );

        @Override
        public Type<Originals> type() {
            return TYPE;
        }
    }

    /**
     * key names the outcome, such as saved, denied or errors, and args holds its parameters as
     * text; Sync.result builds these.
     */
    public record Result(String id, boolean ok, String key, List<String> args) implements CustomPacketPayload {
        public static final Type<Result> TYPE = Payloads.named("result");
        public static final StreamCodec<ByteBuf, Result> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Result::id,
                ByteBufCodecs.BOOL, Result::ok,
                ByteBufCodecs.STRING_UTF8, Result::key,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Result::args,
                Result::new
        );

        /**
         * Plain text fallback of the key followed by the list's toString, e.g. key saved with args
         * 2, 12, 40 gives "saved [2, 12, 40]".
         */
        public String message() {
            return key + " " + args;
        }

        @Override
        public Type<Result> type() {
            return TYPE;
        }
    }
}
