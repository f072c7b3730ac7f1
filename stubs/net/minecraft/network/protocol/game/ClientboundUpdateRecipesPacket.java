/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.item.crafting.RecipeHolder;

public record ClientboundUpdateRecipesPacket(Map<String, Set<String>> itemSets, List<RecipeHolder<?>> stonecutterRecipes) {}
