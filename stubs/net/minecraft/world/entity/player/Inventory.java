/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

/** A player's 36 carried slots; slot 0 to 8 are the hotbar. */
public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() { clearContent(); }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack stack) { items[index] = stack; }
    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }
}
