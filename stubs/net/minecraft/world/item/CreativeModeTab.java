/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/** A creative tab whose items are built when the tabs are rebuilt. */
public class CreativeModeTab {
    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }
    /** Where a stack shows: in its tab, in search, or both. */
    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    private final Type type;
    private final Supplier<List<ItemStack>> generator;
    private Collection<ItemStack> displayItems = List.of();

    public CreativeModeTab(Type type, Supplier<List<ItemStack>> generator) { this.type = type; this.generator = generator; }

    public Type getType() { return type; }
    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    void buildContents() { displayItems = List.copyOf(generator.get()); }
}
