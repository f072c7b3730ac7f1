/* Stand-in for Fabric API's interface of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** context and flag stand for the tooltip context and the advanced-tooltips flag. */
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(all -> (stack, context, flag, lines) -> all.forEach(each -> each.getTooltip(stack, context, flag, lines)));

    void getTooltip(ItemStack stack, Object context, Object flag, List<Component> lines);
}
