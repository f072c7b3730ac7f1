/* Stand-in for the guns mod's (top.ribs.scguns) class of this name (not served by any registry); only what Gear Balancer uses. */
package top.ribs.scguns.common;

import net.minecraft.nbt.CompoundTag;

/** A gun's numbers: how it fires and what its projectile does; tags rewrite the keys they hold. */
public class Gun {
    private final General general = new General();
    private final Projectile projectile = new Projectile();

    public General getGeneral() { return general; }
    public Projectile getProjectile() { return projectile; }

    public static class General {
        private int rate = 10, projectileAmount = 1, burstAmount;
        private float spread, criticalChance;

        public int getRate() { return rate; }
        public int getProjectileAmount() { return projectileAmount; }
        public int getBurstAmount() { return burstAmount; }
        public float getSpread() { return spread; }
        public float getCriticalChance() { return criticalChance; }

        public void deserializeNBT(CompoundTag tag) {
            rate = tag.getIntOr("Rate", rate);
            projectileAmount = tag.getIntOr("ProjectileAmount", projectileAmount);
            burstAmount = tag.getIntOr("BurstAmount", burstAmount);
            spread = tag.getFloatOr("Spread", spread);
            criticalChance = tag.getFloatOr("CriticalChance", criticalChance);
        }
    }

    public static class Projectile {
        private float damage, armorPen, falloffStart, falloffEnd, falloffMin;
        private boolean damageReduceOverLife;

        public float getDamage() { return damage; }
        public float getArmorPen() { return armorPen; }
        public boolean isDamageReduceOverLife() { return damageReduceOverLife; }
        public float getDamageFalloffStart() { return falloffStart; }
        public float getDamageFalloffEnd() { return falloffEnd; }
        public float getDamageFalloffMinMultiplier() { return falloffMin; }

        public void deserializeNBT(CompoundTag tag) {
            damage = tag.getFloatOr("Damage", damage);
            armorPen = tag.getFloatOr("ArmorPen", armorPen);
            damageReduceOverLife = tag.getBooleanOr("DamageReduceOverLife", damageReduceOverLife);
            falloffStart = tag.getFloatOr("DamageFalloffStart", falloffStart);
            falloffEnd = tag.getFloatOr("DamageFalloffEnd", falloffEnd);
            falloffMin = tag.getFloatOr("DamageFalloffMinMultiplier", falloffMin);
        }
    }
}
