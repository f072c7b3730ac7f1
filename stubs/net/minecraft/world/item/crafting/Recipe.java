/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

public interface Recipe<T> {
    /** Every recipe of a run is a {@link ShapelessRecipe}, so its codec is the one for all. */
    Codec<Recipe<?>> DIRECT_CODEC = ShapelessRecipe.CODEC;

    RecipeType<?> getType();
    PlacementInfo placementInfo();
}
