/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown trident; the stack it was thrown as is both its pickup and its weapon. */
public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(Level level, Entity owner, ItemStack trident) { super(EntityTypes.TRIDENT, level, 8.0, owner, trident, trident); }
}
