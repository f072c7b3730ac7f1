/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;

public final class BuiltInRegistries {
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = new Registry<>(Registries.ATTRIBUTE);
    /**
     * Plain registries here, so getValue for an unknown id gives null. Minecraft's BLOCK, ITEM and
     * ENTITY_TYPE are defaulted registries that give air, air and pig instead.
     */
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.item.Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPE = new Registry<>(Registries.RECIPE_TYPE);
}
