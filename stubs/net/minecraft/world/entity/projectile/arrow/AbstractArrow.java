/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A shot projectile: who shot it, what it is picked up as, what it was shot from, and its damage. */
public abstract class AbstractArrow extends Entity {
    private double baseDamage;
    private final Entity owner;
    private final ItemStack pickup, weapon;

    protected AbstractArrow(EntityType<?> type, Level level, double baseDamage, Entity owner, ItemStack pickup, ItemStack weapon) {
        super(type, level);
        this.baseDamage = baseDamage;
        this.owner = owner;
        this.pickup = pickup.copy();
        this.weapon = weapon == null ? ItemStack.EMPTY : weapon.copy();
    }

    public Entity getOwner() { return owner; }
    public ItemStack getPickupItemStackOrigin() { return pickup.copy(); }
    public ItemStack getWeaponItem() { return weapon; }
    public void setBaseDamage(double damage) { baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }
}
