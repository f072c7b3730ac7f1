/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a stack changes on top of its item's components; a null value removes one. */
public final class DataComponentPatch {
    final Map<DataComponentType<?>, Object> changes = new LinkedHashMap<>();

    public boolean has(DataComponentType<?> type) { return changes.containsKey(type); }
    public Object value(DataComponentType<?> type) { return changes.get(type); }
    public void put(DataComponentType<?> type, Object value) { changes.put(type, value); }

    public boolean isEmpty() { return changes.isEmpty(); }
    @Override public boolean equals(Object other) { return other instanceof DataComponentPatch that && changes.equals(that.changes); }
    @Override public int hashCode() { return changes.hashCode(); }

    public DataComponentPatch copy() { DataComponentPatch out = new DataComponentPatch(); out.changes.putAll(changes); return out; }
}
