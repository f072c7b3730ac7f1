/*
 * Captures four item values into a record and writes them back through Access.item, which takes
 * food before fireResistant.
 */
package com.eltelio.gearbalancer.port;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

public record ItemFields(int maxDamage, int maxStack, boolean fireResistant, FoodProperties food) {
    public static ItemFields of(Item item) {
        return new ItemFields(item.m_41462_(), item.m_41459_(), item.m_41475_(), item.m_41473_());
    }

    public void write(Item item) {
        Access.item(item, maxDamage, maxStack, food, fireResistant);
    }

    public static float saturation(FoodProperties food) {
        // Multiplies the two food values and doubles the product, so 4 and 0.3 give 2.4.
        return food.m_38744_() * food.m_38745_() * 2.0F;
    }
}
