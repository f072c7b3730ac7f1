/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.Event;

/** Posted when a living entity is about to be hurt; listeners may change the amount. */
public class LivingIncomingDamageEvent extends Event {
    private final DamageSource source;
    private float amount;

    public LivingIncomingDamageEvent(DamageSource source, float amount) {
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() { return source; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
}
