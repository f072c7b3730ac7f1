/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** One entity's attribute instances, made from its type's supplier when first asked for. */
public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Holder<Attribute>, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public boolean hasAttribute(Holder<Attribute> attribute) { return supplier != null && supplier.hasAttribute(attribute); }
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        if (!hasAttribute(attribute)) return null;
        return instances.computeIfAbsent(attribute, holder -> {
            AttributeInstance made = new AttributeInstance(holder);
            made.setBaseValue(supplier.getBaseValue(holder));
            return made;
        });
    }
}
