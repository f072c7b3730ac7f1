/* Stand-in for Fabric API's interface of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The first listener that does not pass decides. hit stands for where the entity was hit. */
public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = new Event<>(all -> (player, level, hand, entity, hit) -> {
        for (UseEntityCallback each : all) {
            InteractionResult result = each.interact(player, level, hand, entity, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, Object hit);
}
