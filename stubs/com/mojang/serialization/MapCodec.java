/* Stand-in for DataFixerUpper's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.serialization;

import com.google.gson.JsonObject;

/** Reads a value from the fields of a JSON object and writes it back into them (JSON only). */
public interface MapCodec<A> {
    DataResult<A> decode(JsonObject fields);
    JsonObject encode(A value);
}
