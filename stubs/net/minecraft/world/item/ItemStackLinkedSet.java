/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.component.DataComponentPatch;

public final class ItemStackLinkedSet {
    /** Stacks counted equal when their item and component changes are. */
    public static Set<ItemStack> createTypeAndComponentsSet() {
        record Key(Item item, DataComponentPatch patch) {}
        Map<Key, ItemStack> byKey = new LinkedHashMap<>();
        return new AbstractSet<>() {
            public boolean add(ItemStack stack) { return byKey.putIfAbsent(new Key(stack.getItem(), stack.getComponentsPatch()), stack) == null; }
            public Iterator<ItemStack> iterator() { return byKey.values().iterator(); }
            public int size() { return byKey.size(); }
        };
    }
}
