/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item.crafting;

import com.google.common.collect.Multimap;
import java.util.Collection;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public record RecipeMap(Multimap<RecipeType<?>, RecipeHolder<?>> byType, Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey) {
    public Collection<RecipeHolder<?>> values() { return byKey.values(); }
}
