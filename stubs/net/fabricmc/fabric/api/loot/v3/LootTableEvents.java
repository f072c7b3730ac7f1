/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.loot.v3;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.item.ItemStack;

/** table and context stand for the loot table and what it is rolled for. */
public final class LootTableEvents {
    public static final Event<ModifyDrops> MODIFY_DROPS = new Event<>(all -> (table, context, drops) -> all.forEach(each -> each.modifyLootTableDrops(table, context, drops)));

    public interface ModifyDrops { void modifyLootTableDrops(Object table, Object context, List<ItemStack> drops); }
}
