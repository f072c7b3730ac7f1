/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import net.minecraft.core.Holder;

/** The attributes an entity type has, with their base values. */
public record AttributeSupplier(Map<Holder<Attribute>, Double> bases) {
    public boolean hasAttribute(Holder<Attribute> attribute) { return bases.containsKey(attribute); }
    public double getBaseValue(Holder<Attribute> attribute) {
        Double base = bases.get(attribute);
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return base;
    }
}
