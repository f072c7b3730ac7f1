/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

/** The attributes each living entity type is given; a run puts them in. */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.get(type); }
}
