/* Stand-in for Curios' class of this name (not served by any registry); only what Gear Balancer uses. */
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Where a curio is: the slot type, the wearer, the place in that slot, cosmetic or not, shown or not. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
