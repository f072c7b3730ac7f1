/* Stand-in for DataFixerUpper's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** JSON through gson. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
}
