/* Stand-in for Curios' class of this name (not served by any registry); only what Gear Balancer uses. */
package top.theillusivec4.curios.api.type.inventory;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

/** The stacks in the places of one slot type. */
public class IDynamicStackHandler {
    private final ItemStack[] stacks;

    public IDynamicStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public int getSlots() { return stacks.length; }
    public ItemStack getStackInSlot(int slot) { return stacks[slot]; }
    public void setStackInSlot(int slot, ItemStack stack) { stacks[slot] = stack; }
}
