/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(all -> (entity, level) -> all.forEach(each -> each.onLoad(entity, level)));

    public interface Load { void onLoad(Entity entity, ServerLevel level); }
}
