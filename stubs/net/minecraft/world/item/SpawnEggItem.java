/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new HashMap<>();

    public SpawnEggItem(EntityType<?> type, DataComponentMap components) {
        super(components);
        BY_ID.put(type, this);
    }

    public static Optional<SpawnEggItem> byId(EntityType<?> type) { return Optional.ofNullable(BY_ID.get(type)); }
}
