/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item.component;

import java.util.List;

public final class Consumables {
    public static final Consumable DEFAULT_FOOD = new Consumable(1.6f, "eat", "entity.generic.eat", true, List.of());
}
