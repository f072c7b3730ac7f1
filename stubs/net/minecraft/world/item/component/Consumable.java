/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

public record Consumable(float consumeSeconds, String animation, String sound, boolean hasConsumeParticles, List<ConsumeEffect> onConsumeEffects) {}
