/*
 * Reads ranged-weapon stats from items that carry an optional mod's "ranged_weapon:properties"
 * data component, and turns them into a speed map through the Bows helpers. read takes the pull
 * time and an optional fixed damage from the component by reflection. It then sums the main-hand
 * ranged_weapon:damage modifiers on a fresh stack and derives a speed from that damage against a
 * baseline. A null result means no such component or no positive damage, while an empty map means
 * the data was present but unusable.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.core.Bows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

final class RangedApi {

    static final Set<String> PLAIN = Set.of("getRepairIngredientSupplier");

    /**
     * Fully qualified names of bow and crossbow API types under two package roots; custom matches
     * only the exact name of the class passed in.
     */
    private static final Set<String> CUSTOM = Set.of(
            "net.fabric_extras.ranged_weapon.api.CustomBow",
            "net.fabric_extras.ranged_weapon.api.CustomCrossbow",
            "net.rpg_foundation.ranged_weapon.api.CustomBow",
            "net.rpg_foundation.ranged_weapon.api.CustomCrossbow");

    private static final Identifier PROPERTIES = Identifier.fromNamespaceAndPath("ranged_weapon", "properties");

    private static final String DAMAGE = "ranged_weapon:damage";

    private static final String HASTE = "ranged_weapon:haste";

    private RangedApi() {
    }

    static boolean custom(Class<?> type) {
        return CUSTOM.contains(type.getName());
    }

    static Map<String, Double> read(Item item) {
        // When no component type is registered under this id, null is returned and the item counts
        // as not covered.
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(PROPERTIES);
        if (type == null) {
            return null;
        }
        // A new stack built from the item carries only that item's default components.
        ItemStack stack = new ItemStack(item);
        Object properties = stack.get(type);
        if (properties == null) {
            return null;
        }
        int pull;
        Object fixed;
        // The properties record belongs to an optional mod, so its accessors are read reflectively.
        try {
            // The pull time must be an Integer of at least 1 tick; a missing, non-integer or zero
            // value gives an empty map rather than null.
            if (!(properties.getClass().getMethod("pull_time").invoke(properties) instanceof Integer ticks)
                    || ticks < 1) {
                return Map.of();
            }
            pull = ticks;
            fixed = properties.getClass().getMethod("damage").invoke(properties);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
            return Map.of();
        }
        List<Double> add = new ArrayList<>();
        List<Double> base = new ArrayList<>();
        List<Double> total = new ArrayList<>();
        for (ItemAttributeModifiers.Entry each : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY).modifiers()) {
            if (!each.slot().test(EquipmentSlot.MAINHAND)) {
                continue;
            }
            Identifier id = BuiltInRegistries.ATTRIBUTE.getKey(each.attribute().value());
            String key = id == null ? "" : id.toString();
            // Any main-hand haste modifier gives an empty map, even if damage modifiers were
            // already collected.
            if (key.equals(HASTE)) {
                return Map.of();
            }
            if (!key.equals(DAMAGE)) {
                continue;
            }
            AttributeModifier modifier = each.modifier();
            // Modifiers are grouped by operation so Bows.attribute can apply each group to a base
            // of 0.0.
            switch (modifier.operation()) {
                case ADD_VALUE -> add.add(modifier.amount());
                case ADD_MULTIPLIED_BASE -> base.add(modifier.amount());
                case ADD_MULTIPLIED_TOTAL -> total.add(modifier.amount());
            }
        }
        double damage = Bows.attribute(0.0, add, base, total);
        // Written as a negated comparison so that NaN is rejected along with zero and negative
        // values.
        if (!(damage > 0.0)) {
            return null;
        }
        // With no Float inside the Optional, a crossbow uses 9.0 and a bow 6.0; for example, a bow
        // with no fixed damage compares its summed damage against 6.0.
        boolean crossbow = item instanceof CrossbowItem;
        // A fixed damage from the properties wins over the default baseline for the weapon kind.
        double baseline = fixed instanceof Optional<?> given && given.orElse(null) instanceof Float value
                ? value.floatValue()
                : crossbow ? Bows.API_CROSSBOW_DAMAGE : Bows.API_BOW_DAMAGE;
        double speed = Bows.apiSpeed(crossbow, damage, baseline);
        // A NaN, zero or negative speed gives an empty map.
        if (!(speed > 0.0)) {
            return Map.of();
        }
        // Crossbows pass the pull ticks through Bows.apiCharge together with 1.0 and 0.0, while
        // bows pass the raw pull ticks.
        return crossbow
                ? Bows.crossbowSpeed(speed, Bows.apiCharge(pull), 1.0, 0.0)
                : Bows.bowSpeed(speed, pull);
    }
}
