/*
 * Builds one gear entry per registered entity type that has default attributes, leaving out the
 * player. Each entry carries the type's id, namespace, display name, tags and base values of a
 * fixed attribute list, and a stack of its spawn egg goes into the caller's map under the entry's
 * key when one exists. A failure on one type is logged and skips only that type.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/** Mob entities as gear entries, with stats from their default attributes. */
public final class MobScan {

    /** Base attributes worth showing for a mob, absent ones skipped per entity. */
    private static final List<Holder<Attribute>> SHOWN = List.of(
            Attributes.MAX_HEALTH,
            Attributes.ATTACK_DAMAGE,
            Attributes.ARMOR,
            Attributes.ARMOR_TOUGHNESS,
            Attributes.MOVEMENT_SPEED,
            Attributes.KNOCKBACK_RESISTANCE,
            Attributes.FOLLOW_RANGE);

    private MobScan() {}

    /** Every entity type with default attributes, its spawn egg's stack put into stacks under the entry's key. */
    public static List<Entry> entries(Map<String, ItemStack> stacks) {
        var entries = new ArrayList<Entry>();
        // Walks the whole entity registry, so entries follow registry order.
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            try {
                // The player is left out.
                if (type == EntityTypes.PLAYER || !DefaultAttributes.hasSupplier(type)) continue;
                var supplier = DefaultAttributes.getSupplier(type);
                var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                var entry = new Entry();
                entry.id = id.toString();
                entry.mod = id.getNamespace();
                entry.name = type.getDescription().getString();
                entry.modName = Platform.get().modName(entry.mod);
                entry.itemClass = "entity";
                entry.kinds.add("mob");
                // The holder is cast to a raw Holder so it can be passed to Reader.tags.
                entry.tags.addAll(Reader.tags((Holder) type.builtInRegistryHolder()));
                for (var attribute : SHOWN) {
                    if (supplier.hasAttribute(attribute)) {
                        // Only the base value from the default supplier is stored, keyed by
                        // Reader.name of the attribute.
                        entry.plain.put(Reader.name(attribute), supplier.getBaseValue(attribute));
                    }
                }
                // Only types with a spawn egg get a stack; the key is taken after id and mod are
                // set.
                SpawnEggItem.byId(type).ifPresent(egg -> stacks.put(entry.key(), new ItemStack(egg)));
                entries.add(entry);
            } catch (RuntimeException odd) {
                Common.LOGGER.debug("Gear Balancer skipped mob {}", type, odd);
            }
        }
        return entries;
    }
}
