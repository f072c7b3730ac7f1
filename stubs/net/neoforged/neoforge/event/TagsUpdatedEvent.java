/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted after tags were loaded or received. */
public class TagsUpdatedEvent extends Event {}
