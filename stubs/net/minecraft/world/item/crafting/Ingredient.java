/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

/** The items that may fill one recipe slot. */
public record Ingredient(List<Holder<Item>> choices) {
    public Stream<Holder<Item>> items() { return choices.stream(); }
}
