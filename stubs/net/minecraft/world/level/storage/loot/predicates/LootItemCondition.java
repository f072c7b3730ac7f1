/* Stand-in for Minecraft's interface of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

/** A condition on loot being made. */
public interface LootItemCondition {
    boolean test(LootContext context);
}
