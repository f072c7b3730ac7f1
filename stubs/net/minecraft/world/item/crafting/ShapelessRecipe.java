/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

/**
 * A recipe of some type made of ingredients, one item each, and a result; in JSON
 * {"type": id, "ingredients": [item ids], "result": {"id": item id, "count": n}}.
 */
public record ShapelessRecipe(RecipeType<?> type, List<Ingredient> ingredients, ItemStackTemplate result) implements Recipe<Object> {
    public static final Codec<Recipe<?>> CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Recipe<?> value) {
            // Ignores ops and always builds a Gson object cast to T, whereas Minecraft's recipe
            // codec encodes through ops into any format.
            if (!(value instanceof ShapelessRecipe recipe)) return DataResult.error("Not a known recipe: " + value);
            JsonObject json = new JsonObject();
            json.addProperty("type", BuiltInRegistries.RECIPE_TYPE.getKey(recipe.type).toString());
            JsonArray items = new JsonArray();
            // Writes only the first item of each ingredient, while Minecraft encodes every item an
            // ingredient accepts.
            recipe.ingredients.forEach(in -> items.add(in.choices().get(0).getRegisteredName()));
            json.add("ingredients", items);
            JsonObject out = new JsonObject();
            out.addProperty("id", BuiltInRegistries.ITEM.getKey(recipe.result.item()).toString());
            out.addProperty("count", recipe.result.count());
            json.add("result", out);
            return DataResult.success((T) json);
        }

        public <T> DataResult<Recipe<?>> parse(DynamicOps<T> ops, T input) {
            try {
                JsonObject json = ((JsonElement) input).getAsJsonObject();
                RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.getValue(Identifier.parse(json.get("type").getAsString()));
                if (type == null) return DataResult.error("Unknown recipe type " + json.get("type"));
                List<Ingredient> ingredients = new ArrayList<>();
                for (JsonElement each : json.getAsJsonArray("ingredients")) ingredients.add(new Ingredient(List.of(item(each.getAsString()))));
                JsonObject out = json.getAsJsonObject("result");
                Item result = item(out.get("id").getAsString()).value();
                return DataResult.success(new ShapelessRecipe(type, ingredients, new ItemStackTemplate(result, out.has("count") ? out.get("count").getAsInt() : 1)));
            } catch (RuntimeException broken) {
                return DataResult.error("Not a recipe: " + broken.getMessage());
            }
        }

        private Holder<Item> item(String id) {
            return BuiltInRegistries.ITEM.get(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
        }
    };

    /**
     * Returns whatever type was parsed, unlike Minecraft's shapeless recipe, whose type is always
     * crafting.
     */
    public RecipeType<?> getType() { return type; }
    public PlacementInfo placementInfo() { return new PlacementInfo(ingredients); }
}
