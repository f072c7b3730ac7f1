/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class CreativeModeTabEvents {
    public static final Event<ModifyOutputAll> MODIFY_OUTPUT_ALL = new Event<>(all -> (tab, output) -> all.forEach(each -> each.modifyOutput(tab, output)));

    public interface ModifyOutputAll { void modifyOutput(CreativeModeTab tab, Output output); }

    /** What a tab shows, and what the search tab finds. */
    public record Output(List<ItemStack> getDisplayStacks, List<ItemStack> getSearchTabStacks) {}
}
