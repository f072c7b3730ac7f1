/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

/** The server's recipes and what of them players are sent: the ingredient items per recipe type, and the stonecutter recipes. */
public class RecipeManager {
    public RecipeMap recipes;
    private Map<String, Set<String>> itemProperties = Map.of();
    private List<RecipeHolder<?>> stonecutter = List.of();

    public RecipeManager(RecipeMap recipes) {
        this.recipes = recipes;
        finalizeRecipeLoading(FeatureFlagSet.ALL);
    }

    public Collection<RecipeHolder<?>> getRecipes() { return recipes.values(); }

    public void finalizeRecipeLoading(FeatureFlagSet features) {
        Map<String, Set<String>> properties = new TreeMap<>();
        for (RecipeHolder<?> holder : getRecipes()) {
            Set<String> items = properties.computeIfAbsent(BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType()).toString(), type -> new TreeSet<>());
            holder.value().placementInfo().ingredients().forEach(in -> in.items().forEach(item -> items.add(item.getRegisteredName())));
        }
        itemProperties = properties;
        stonecutter = getRecipes().stream().filter(holder -> holder.value().getType() == RecipeType.STONECUTTING).toList();
    }

    public Map<String, Set<String>> getSynchronizedItemProperties() { return itemProperties; }
    public List<RecipeHolder<?>> getSynchronizedStonecutterRecipes() { return stonecutter; }
}
