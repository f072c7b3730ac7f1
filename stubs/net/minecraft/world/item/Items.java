/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.DamageResistant;

/**
 * Holds just three items, while Minecraft's Items registers every vanilla item.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(DataComponentMap.EMPTY));
    public static final Item BOW = register("bow", new BowItem(DataComponentMap.builder().set(DataComponents.MAX_DAMAGE, 384).set(DataComponents.MAX_STACK_SIZE, 1).build()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(DataComponentMap.builder()
        .set(DataComponents.MAX_STACK_SIZE, 64).set(DataComponents.DAMAGE_RESISTANT, new DamageResistant("minecraft:is_fire")).build()));

    private static Item register(String name, Item item) { return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item); }
}
