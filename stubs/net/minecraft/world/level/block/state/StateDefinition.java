/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.block.state;

import java.util.List;

public record StateDefinition<O, S>(List<S> getPossibleStates) {}
