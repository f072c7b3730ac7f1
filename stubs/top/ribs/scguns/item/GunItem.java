/* Stand-in for the guns mod's (top.ribs.scguns) class of this name (not served by any registry); only what Gear Balancer uses. */
package top.ribs.scguns.item;

import java.util.WeakHashMap;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import top.ribs.scguns.common.Gun;

/** An item that fires a gun; guns built from stack tags are cached per item. */
public class GunItem extends Item {
    private final Gun gun;
    private final WeakHashMap<CompoundTag, Gun> modifiedGunCache = new WeakHashMap<>();

    public GunItem(DataComponentMap components, Gun gun) {
        super(components);
        this.gun = gun;
    }

    public Gun getGun() { return gun; }
}
