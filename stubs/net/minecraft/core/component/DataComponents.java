/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponents {
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers");
    public static final DataComponentType<net.minecraft.world.item.component.Consumable> CONSUMABLE = register("consumable");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<net.minecraft.world.item.component.DamageResistant> DAMAGE_RESISTANT = register("damage_resistant");
    public static final DataComponentType<net.minecraft.world.item.enchantment.Enchantable> ENCHANTABLE = register("enchantable");
    /**
     * Typed as Object in this stub, where Minecraft's ENCHANTMENTS and STORED_ENCHANTMENTS carry
     * ItemEnchantments.
     */
    public static final DataComponentType<Object> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = register("equippable");
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = register("food");
    /**
     * Object here, where Minecraft's GLIDER carries Unit.
     */
    public static final DataComponentType<Object> GLIDER = register("glider");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    /**
     * Object here, where Minecraft's POTION_CONTENTS carries PotionContents.
     */
    public static final DataComponentType<Object> POTION_CONTENTS = register("potion_contents");
    public static final DataComponentType<net.minecraft.world.item.enchantment.Repairable> REPAIRABLE = register("repairable");
    public static final DataComponentType<Object> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<net.minecraft.world.item.component.Tool> TOOL = register("tool");
    public static final DataComponentType<net.minecraft.world.item.component.TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display");
    public static final DataComponentType<net.minecraft.world.item.component.UseRemainder> USE_REMAINDER = register("use_remainder");
    /**
     * Object here, where Minecraft's WEAPON carries Weapon.
     */
    public static final DataComponentType<Object> WEAPON = register("weapon");

    /**
     * Makes a type that has only a name, with no codec or network codec, unlike Minecraft's
     * register, which takes a builder setting the codecs. The id is the name under the default
     * namespace, for example "damage" gives minecraft:damage.
     */
    private static <T> DataComponentType<T> register(String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), new DataComponentType<>(name));
    }
}
