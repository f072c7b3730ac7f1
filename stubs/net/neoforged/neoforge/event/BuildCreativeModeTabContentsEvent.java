/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus while a creative tab fills: its stacks in the tab itself and in search, which listeners may remove. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final List<ItemStack> parent, search;

    public BuildCreativeModeTabContentsEvent(List<ItemStack> stacks) {
        parent = new ArrayList<>(stacks);
        search = new ArrayList<>(stacks);
    }

    public List<ItemStack> getParentEntries() { return parent; }
    public List<ItemStack> getSearchEntries() { return search; }
    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) parent.remove(stack);
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) search.remove(stack);
    }
}
