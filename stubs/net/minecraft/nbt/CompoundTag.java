/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named values kept with an entity. */
public class CompoundTag {
    /** Saving entities is the host's; no run writes a save, so nothing encodes through this. */
    public static final com.mojang.serialization.Codec<CompoundTag> CODEC = null;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public Set<String> keySet() { return values.keySet(); }
    public void remove(String key) { values.remove(key); }
    public void put(String key, CompoundTag value) { values.put(key, value); }
    public void put(String key, ListTag value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }

    public CompoundTag getCompoundOrEmpty(String key) { return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag(); }
    public ListTag getListOrEmpty(String key) { return values.get(key) instanceof ListTag tag ? tag : new ListTag(); }
    public boolean getBooleanOr(String key, boolean or) { return values.get(key) instanceof Boolean value ? value : or; }
    public double getDoubleOr(String key, double or) { return values.get(key) instanceof Number value ? value.doubleValue() : or; }
    public float getFloatOr(String key, float or) { return values.get(key) instanceof Number value ? value.floatValue() : or; }
    public int getIntOr(String key, int or) { return values.get(key) instanceof Integer value ? value : or; }
}
