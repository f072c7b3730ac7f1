/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Object> {
    public String getStringOr(int index, String or) {
        return index < size() && get(index) instanceof StringTag tag ? tag.value() : or;
    }
}
