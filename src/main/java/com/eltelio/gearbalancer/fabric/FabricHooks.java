/*
 * Pattern-matches the value, and only an ItemAttributeModifiers is passed on to
 * FabricPlatform.modify, which hands it with the stack to RuleEngine.modify.
 */
package com.eltelio.gearbalancer.fabric;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Replaces an attribute modifier component with the rule-adjusted one; any other value
 * passes through unchanged.
 */
public final class FabricHooks {
    private FabricHooks() {}

    public static Object modifiers(ItemStack stack, Object value) {
        return value instanceof ItemAttributeModifiers modifiers ? FabricPlatform.modify(stack, modifiers) : value;
    }
}
