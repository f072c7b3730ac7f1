/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Posted after a player's op level changed. */
public class PermissionsChangedEvent extends PlayerEvent {
    public PermissionsChangedEvent(Player player) { super(player); }
}
