/** Damage of these types leaves the item entity whole; the types are named by tag id. */
package net.minecraft.world.item.component;

public record DamageResistant(String types) {}
