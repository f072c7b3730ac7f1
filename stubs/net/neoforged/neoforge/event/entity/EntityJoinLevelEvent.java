/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before an entity joins a level; cancelling keeps it out. */
public class EntityJoinLevelEvent extends Event implements ICancellableEvent {
    private final Entity entity;

    public EntityJoinLevelEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
