/* Stand-in for DataFixerUpper's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Builds a map codec from named fields: each is read from its key, or takes its value for absent, and written back through its getter. */
public final class RecordCodecBuilder {
    private RecordCodecBuilder() {}

    /** What the fields of one record type are built on. */
    public static final class Instance<O> {}

    public record Field<O, F>(String name, Function<JsonElement, F> read, Function<F, JsonElement> write, F absent, Function<O, F> getter) {
        F decode(JsonObject fields) { return fields.has(name) ? read.apply(fields.get(name)) : absent; }
        void encode(O value, JsonObject into) {
            F field = getter.apply(value);
            if (!field.equals(absent)) into.add(name, write.apply(field));
        }
    }

    /** Two fields, put together by a constructor. */
    public record P2<O, A, B>(Field<O, A> first, Field<O, B> second) {
        public MapCodec<O> apply(Instance<O> instance, BiFunction<A, B, O> make) {
            return new MapCodec<>() {
                @Override public DataResult<O> decode(JsonObject fields) {
                    try {
                        return DataResult.success(make.apply(first.decode(fields), second.decode(fields)));
                    } catch (RuntimeException broken) {
                        return DataResult.error(String.valueOf(broken.getMessage()));
                    }
                }
                @Override public JsonObject encode(O value) {
                    JsonObject out = new JsonObject();
                    first.encode(value, out);
                    second.encode(value, out);
                    return out;
                }
            };
        }
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, MapCodec<O>> builder) {
        return builder.apply(new Instance<>());
    }
}
