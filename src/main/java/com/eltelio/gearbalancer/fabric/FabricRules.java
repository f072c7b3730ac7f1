/*
 * Forwards an item stack and its attribute modifiers to RuleEngine.modify and returns whatever
 * modifiers the engine gives back.
 */
package com.eltelio.gearbalancer.fabric;

import com.eltelio.gearbalancer.rules.RuleEngine;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Loader binding for {@link RuleEngine}: passes a stack's attribute modifiers to the engine.
 */
public final class FabricRules {

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private FabricRules() {
    }

    public static ItemAttributeModifiers apply(ItemStack stack, ItemAttributeModifiers modifiers) {
        return RuleEngine.modify(stack, modifiers);
    }
}
