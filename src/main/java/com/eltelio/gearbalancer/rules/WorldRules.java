/*
 * Applies block and recipe rules to a running server. blocks writes hardness and blast resistance
 * straight into block state and block fields, saving the first value of each in HARDNESS and BLAST
 * so that restoreBlocks can put it back, and publishes mining-speed factors and block replacements
 * in the rule set's State for breakSpeed and convert to read. recipes rebuilds the RecipeManager's
 * map from a snapshot taken whenever a new manager appears: it drops recipes whose result is a
 * removed item, deletes or rewrites recipes through their JSON codec form, and can resend recipes
 * to connected players. The block and recipe passes are synchronized on the class, while the
 * published maps are volatile and replaced whole, so readers need no lock.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.Once;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.Rules;
import com.eltelio.gearbalancer.scan.Reader;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Block and recipe rules. Block rules change hardness and blast resistance in
 * place, bend break speed, and replace placed blocks in loaded chunks; recipe
 * rules rewrite or remove recipes in the server's recipe manager.
 */
public final class WorldRules {
  /** Original hardness per block state, kept so the changes can be undone. */
  private static final Map<BlockBehaviour.BlockStateBase, Float> HARDNESS = new IdentityHashMap<>();
  /** Original blast resistance per block, kept so the changes can be undone. */
  private static final Map<BlockBehaviour, Float> BLAST = new IdentityHashMap<>();

  /** Recipe classes whose ingredients could not be read, warned about once each. */
  private static final Once LOGGED = new Once();

  /** The live world rule state of one rule set. */
  static final class State {
    // Swapped whole on each install.
    private volatile Map<Block, Float> mining = Map.of();
    /**
     * Maps a placed block to the state that replaces it; a "remove" change maps to air.
     */
    private volatile Map<Block, BlockState> placed = Map.of();
    /**
     * Set by the first disallowed convert call and cleared by blocks, so each rule set logs its
     * warning once.
     */
    private volatile boolean warned;

    // The recipe manager last seen and its unchanged recipes.
    private RecipeManager lastManager;
    /**
     * Snapshot of the manager's recipes as loaded; every pass starts again from it, so rewrites
     * never build on one another.
     */
    private List<RecipeHolder<?>> originals = List.of();
    /**
     * Whether the manager currently holds a rebuilt map, so that a later pass with no rules still
     * rebuilds it from the originals.
     */
    private boolean recipesChanged;

    // The inputs and problems of the last finished recipe pass.
    private boolean recipesDone;
    /**
     * The removed items, recipe rules and problems of the last finished pass, compared by equals
     * to decide whether the next pass can be skipped.
     */
    private Set<Item> lastRemoved = Set.of();
    private List<Rules.Rule> lastRecipeRules = List.of();
    private List<Rules.Problem> lastProblems = List.of();
  }

  private WorldRules() {}

  /** Applies the block rules and publishes the new mining and placement maps. */
  static synchronized void blocks(ServerRules live, List<Rules.Rule> rules,
      List<Rules.Problem> problems) {
    State world = live.world;
    // Undo earlier changes before applying the new rules.
    restoreBlocks();
    Map<Block, Float> nextMining = new IdentityHashMap<>();
    Map<Block, BlockState> nextPlaced = new IdentityHashMap<>();
    // Only rules whose selector targets blocks take part.
    List<Rules.Rule> blockRules = rules.stream().filter(r -> r.select().block()).toList();
    // The restore above has already undone earlier hardness and blast changes, so only the
    // published maps still need clearing.
    if (blockRules.isEmpty()) {
      world.mining = Map.of();
      world.placed = Map.of();
      return;
    }
    // Matches per rule id, to report rules that matched no block.
    Map<String, Integer> matched = new HashMap<>();
    // Every registered block is tested against every block rule.
    for (Block block : BuiltInRegistries.BLOCK) {
      Identifier id = BuiltInRegistries.BLOCK.getKey(block);
      String key = id.toString();
      Set<String> tags = Reader.tags(block.builtInRegistryHolder());
      for (Rules.Rule r : blockRules) {
        if (!r.select().testBlock(key, id.getNamespace(), tags)) {
          continue;
        }
        // Counted per rule id; the counts are only used to spot rules that matched nothing.
        matched.merge(r.id(), 1, Integer::sum);
        for (Rules.Change c : r.changes()) {
          switch (c.field()) {
            case "hardness" -> {
              // Hardness lives on each block state, so every possible state of the block is
              // changed.
              for (BlockState fork : block.getStateDefinition().getPossibleStates()) {
                // computeIfAbsent stores only the first value seen, which restoreBlocks has just
                // reset. Because current is fed to RuleMath.field, several hardness changes in one
                // pass build on each other.
                float original = HARDNESS.computeIfAbsent(fork, flat -> flat.destroySpeed);
                float current = fork.destroySpeed;
                // Unbreakable states change only through "set".
                if (original < 0f && !c.op().equals("set")) {
                  continue;
                }
                fork.destroySpeed = (float) RuleMath.field(current, c);
              }
            }
            case "blast_resistance" -> {
              // The original is saved before the first write; several changes in one pass then
              // build on the live value.
              BLAST.computeIfAbsent(block, b -> b.explosionResistance);
              // Negative results are clamped to 0.
              block.explosionResistance = (float) Math.max(0, RuleMath.field(
                  block.explosionResistance, c));
            }
            case "mining_speed" -> {
              // "set" replaces the factor; anything else multiplies it.
              float merged = (float) (c.op().equals("set")
                  ? c.value()
                  : nextMining.getOrDefault(block, 1f) * c.value());
              nextMining.put(block, merged);
            }
            case "placed" -> {
              // Any other op reads the change's target as a block id.
              Block with = c.op().equals("remove")
                  ? Blocks.AIR
                  : BuiltInRegistries.BLOCK.getValue(Identifier.parse(c.target()));
              // The replacement is always the target's default state; properties of the old state
              // are not carried over.
              nextPlaced.put(block, with.defaultBlockState());
            }
            default -> { }
          }
        }
      }
    }
    for (Rules.Rule r : blockRules) {
      if (!matched.containsKey(r.id())) {
        // Every block rule that matched no block is reported as a problem.
        problems.add(RuleEngine.unmatched(r, "blocks"));
      }
    }
    world.mining = nextMining;
    world.placed = nextPlaced;
    // A new rule set may warn again about disallowed block replacement.
    world.warned = false;
  }

  /** Restore every original so an empty rule set leaves no trace. */
  static synchronized void restoreBlocks() {
    // Puts back every saved value and forgets it, so the next blocks pass records fresh originals.
    HARDNESS.forEach((s, h) -> s.destroySpeed = h);
    HARDNESS.clear();
    BLAST.forEach((b, r) -> b.explosionResistance = r);
    BLAST.clear();
  }

  /** The break speed multiplied by the block's mining speed factor, if any. */
  public static float breakSpeed(BlockState state, float speed) {
    // The volatile map is read once and used for the whole call.
    Map<Block, Float> current = ServerRules.current().world.mining;
    if (current.isEmpty()) {
      return speed;
    }
    // For example, a factor of 0.5 halves the break speed of every state of that block.
    Float factor = current.get(state.getBlock());
    return factor == null ? speed : speed * factor;
  }

  /** Whether an active hardness change rewrote blockstate durability. */
  public static synchronized boolean hardness() {
    // Synchronized because HARDNESS is a plain map that is changed under the class lock.
    return !HARDNESS.isEmpty();
  }

  /** Whether any rule changes break speed. */
  public static boolean mining() {
    return !ServerRules.current().world.mining.isEmpty();
  }

  /** Whether any rule replaces placed blocks. */
  public static boolean replacesBlocks() {
    return !ServerRules.current().world.placed.isEmpty();
  }

  /**
   * Replaces rule-matched blocks in a loaded chunk. Returns the number of
   * replaced blocks; nothing is changed unless world changes are allowed.
   */
  public static int convert(LevelChunk chunk, boolean allowed) {
    State world = ServerRules.current().world;
    Map<Block, BlockState> current = world.placed;
    if (current.isEmpty()) {
      return 0;
    }
    // Warn once per rule set, not once per chunk.
    if (!allowed) {
      if (!world.warned) {
        Common.LOGGER.warn("Gear Balancer has rules that replace placed blocks, but allow_world_changes is off in config/gear_balancer/server.json. Nothing in the world was changed");
      }
      world.warned = true;
      return 0;
    }
    int changed = 0;
    // Chunk-local coordinates are offset by the chunk's minimum block X and Z to get world
    // positions.
    int baseX = chunk.getPos().getMinBlockX();
    int baseZ = chunk.getPos().getMinBlockZ();
    LevelChunkSection[] sections = chunk.getSections();
    for (int y = 0; y < sections.length; ++y) {
      LevelChunkSection section = sections[y];
      // Sections holding only air cannot contain a replaced block.
      if (section.hasOnlyAir()) {
        continue;
      }
      // Skip sections whose palette holds no replaced block.
      if (!section.maybeHas(state -> current.containsKey(state.getBlock()))) {
        continue;
      }
      // The section index becomes a section Y and is shifted to a block Y; section Y -4 gives -64.
      int baseY = chunk.getSectionYFromSectionIndex(y) << 4;
      // All 4096 positions of the section are visited.
      for (int py = 0; py < 16; ++py) {
        for (int pz = 0; pz < 16; ++pz) {
          for (int px = 0; px < 16; ++px) {
            BlockState replacement =
                current.get(section.getBlockState(px, py, pz).getBlock());
            if (replacement == null) {
              continue;
            }
            chunk.setBlockState(new BlockPos(baseX + px, baseY + py, baseZ + pz),
                replacement, 0);
            ++changed;
          }
        }
      }
    }
    if (changed > 0) {
      // Marks the chunk unsaved so the replacements are written out.
      chunk.markUnsaved();
      Common.LOGGER.debug("Gear Balancer replaced {} placed blocks in chunk {}", changed,
          chunk.getPos());
    }
    return changed;
  }

  /**
   * Rebuilds the recipe manager from its original recipes: recipes of removed
   * items are dropped, and matching recipe rules remove or rewrite recipes.
   * A pass with the same inputs as the last finished one is skipped.
   */
  static synchronized void recipes(ServerRules live, MinecraftServer server,
      List<Rules.Rule> rules, List<Rules.Problem> problems, boolean sendRecipes) {
    // Without a server there is no recipe manager to change.
    if (server == null) {
      return;
    }
    Set<Item> removed = live.removal.sets.removed();
    RecipeManager manager = server.getRecipeManager();
    State world = live.world;
    // A new manager means a reload: take its recipes as the originals.
    if (manager != world.lastManager) {
      world.lastManager = manager;
      // Copied, so that rebuilding the manager later leaves the snapshot as it was.
      world.originals = List.copyOf(manager.getRecipes());
      world.recipesChanged = false;
      world.recipesDone = false;
    }
    List<Rules.Rule> recipeRules = rules.stream().filter(r -> r.select().recipe()).toList();
    // Skipped when a pass has already finished for this manager with equal recipe rules and an
    // equal removed set.
    if (world.recipesDone && recipeRules.equals(world.lastRecipeRules)
        && removed.equals(world.lastRemoved)) {
      // Report the problems of the skipped pass again.
      problems.addAll(world.lastProblems);
      return;
    }
    // Marks where this pass's problems start, so remember can store just those.
    int problemsStart = problems.size();
    // Cleared first, so a pass that throws part way is never treated as finished.
    world.recipesDone = false;
    // No rules, no removals and an unchanged manager: there is nothing to rebuild.
    if (recipeRules.isEmpty() && removed.isEmpty() && !world.recipesChanged) {
      remember(world, recipeRules, removed, problems, problemsStart);
      return;
    }
    boolean anyRemoved = false;
    RegistryAccess access = server.registryAccess();
    List<RecipeHolder<?>> out = new ArrayList<>();
    RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
    Map<String, Integer> matched = new HashMap<>();
    for (RecipeHolder<?> holder : world.originals) {
      Recipe<?> recipe = holder.value();
      // The result id is read by encoding each recipe; "" means unknown, and such a recipe is
      // never dropped as removed.
      String result = result(recipe, ops);
      if (!removed.isEmpty() && removed(removed, result)) {
        anyRemoved = true;
        continue;
      }
      // With only removals active, surviving recipes are kept as they are.
      if (recipeRules.isEmpty()) {
        out.add(holder);
        continue;
      }
      // Ingredients are the item ids of the recipe's placement info.
      Set<String> ingredients = new HashSet<>();
      try {
        for (Ingredient in : recipe.placementInfo().ingredients()) {
          in.items().forEach(it -> ingredients.add(it.getRegisteredName()));
        }
      } catch (RuntimeException noIngredients) {
        // Warned once per recipe class; whatever ingredients were collected before the failure are
        // still used for matching.
        if (LOGGED.first(recipe.getClass().getName())) {
          Common.LOGGER.warn("Gear Balancer could not read the ingredients of "
              + "recipe {}", holder.id(), noIngredients);
        }
      }
      // An unregistered recipe type matches as "".
      Identifier type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
      Rules.RecipeFacts facts = new Rules.RecipeFacts(holder.id().identifier().toString(),
          type == null ? "" : type.toString(), result, ingredients);
      List<Rules.Change> changes = new ArrayList<>();
      // Every matching rule adds its changes, in rule order, to one list for this recipe.
      for (Rules.Rule policy : recipeRules) {
        if (policy.select().testRecipe(facts)) {
          matched.merge(policy.id(), 1, Integer::sum);
          changes.addAll(policy.changes());
        }
      }
      if (changes.isEmpty()) {
        out.add(holder);
        continue;
      }
      // A "recipe" change removes the recipe.
      if (changes.stream().anyMatch(c -> c.field().equals("recipe"))) {
        continue;
      }
      // Rewrite the recipe through its JSON form.
      try {
        // The recipe is encoded to JSON, each change is applied in order, and the result is
        // decoded back; a failure at any step lands in the catch.
        JsonElement json = Recipe.DIRECT_CODEC.encodeStart(ops, recipe).getOrThrow();
        for (Rules.Change c : changes) {
          if (c.field().equals("ingredient")) {
            // Every reference to target is replaced by text, except under the top-level result.
            swap(json, c.target(), c.text(), true);
          }
          // Sets the result id; the count is set only when the value is at least 1 and is rounded,
          // so 2.6 gives 3.
          if (c.field().equals("result") && json.isJsonObject()
              && json.getAsJsonObject().get("result") instanceof JsonObject output) {
            output.addProperty("id", c.target());
            if (c.value() >= 1) {
              output.addProperty("count", (int) Math.round(c.value()));
            }
          }
        }
        Recipe<?> next = Recipe.DIRECT_CODEC.parse(ops, json).getOrThrow();
        out.add(new RecipeHolder<>(holder.id(), next));
      } catch (RuntimeException broken) {
        // Keep the recipe unchanged rather than drop it.
        problems.add(new Rules.Problem("", 0, "recipe " + holder.id().identifier()
            + " could not be changed: " + broken.getMessage(), false));
        out.add(holder);
      }
    }
    for (Rules.Rule r : recipeRules) {
      // Recipe rules that matched no recipe are reported.
      if (!matched.containsKey(r.id())) {
        problems.add(RuleEngine.unmatched(r, "recipes"));
      }
    }
    // Nothing changed now or before: leave the manager as it is.
    if (recipeRules.isEmpty() && !anyRemoved && !world.recipesChanged) {
      remember(world, recipeRules, removed, problems, problemsStart);
      return;
    }
    // The kept and rewritten recipes are regrouped by type and by id into a new RecipeMap.
    ImmutableMultimap.Builder<RecipeType<?>, RecipeHolder<?>> byType = ImmutableMultimap.builder();
    ImmutableMap.Builder<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = ImmutableMap.builder();
    for (RecipeHolder<?> holder : out) {
      byType.put(holder.value().getType(), holder);
      byKey.put(holder.id(), holder);
    }
    manager.recipes = new RecipeMap(byType.build(), byKey.buildKeepingLast());
    // Recipe loading is finished again with the world's enabled features.
    manager.finalizeRecipeLoading(server.getWorldData().enabledFeatures());
    // False after a pass that had no rules and removed nothing, since the map has just been
    // rebuilt from the unchanged originals.
    world.recipesChanged = !recipeRules.isEmpty() || anyRemoved;
    // Players are only told when the caller asks for it.
    if (sendRecipes) {
      send(server, manager);
    }
    remember(world, recipeRules, removed, problems, problemsStart);
  }

  /** Sends the updated recipes and recipe book to every connected player. */
  private static void send(MinecraftServer server, RecipeManager manager) {
    // One packet is built and sent to every player.
    ClientboundUpdateRecipesPacket packet = new ClientboundUpdateRecipesPacket(
        manager.getSynchronizedItemProperties(),
        manager.getSynchronizedStonecutterRecipes());
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      player.connection.send(packet);
      // Each player's recipe book is sent again after the new recipes.
      player.getRecipeBook().sendInitialRecipeBook(player);
    }
  }

  /** Records the inputs and problems of a finished recipe pass. */
  private static void remember(State world, List<Rules.Rule> recipeRules,
      Set<Item> removed, List<Rules.Problem> problems, int problemsStart) {
    // Marks the pass finished and stores its inputs for the next skip check.
    world.recipesDone = true;
    world.lastRecipeRules = recipeRules;
    world.lastRemoved = removed;
    // Copied, so problems added to the caller's list later do not change the stored ones.
    world.lastProblems = List.copyOf(problems.subList(problemsStart, problems.size()));
  }

  /**
   * Replaces every reference to an ingredient in a recipe's JSON, item ids and
   * "#"-prefixed tags alike, leaving the top-level result alone.
   */
  private static void swap(JsonElement json, String from, String to, boolean top) {
    if (json.isJsonObject()) {
      JsonObject branch = json.getAsJsonObject();
      // The keys are copied because properties are replaced or removed while they are being
      // iterated.
      for (String memory : new ArrayList<>(branch.keySet())) {
        // Only the top-level result is skipped; nested "result" keys are still searched.
        if (top && memory.equals("result")) {
          continue;
        }
        JsonElement held = branch.get(memory);
        // Exact string match on a primitive, so "minecraft:stick" matches only that id.
        if (held.isJsonPrimitive() && held.getAsString().equals(from)) {
          branch.addProperty(memory, to);
        } else if (memory.equals("tag") && from.startsWith("#") && held.isJsonPrimitive()
            && held.getAsString().equals(from.substring(1))) {
          // A tag ingredient becomes the new tag or item.
          branch.remove("tag");
          if (to.startsWith("#")) {
            branch.addProperty("tag", to.substring(1));
          } else {
            branch.addProperty("item", to);
          }
        } else {
          swap(held, from, to, false);
        }
      }
    } else if (json.isJsonArray()) {
      JsonArray alternatives = json.getAsJsonArray();
      // Array elements are replaced in place, by index.
      for (int inside = 0; inside < alternatives.size(); inside++) {
        JsonElement held = alternatives.get(inside);
        if (held.isJsonPrimitive() && held.getAsString().equals(from)) {
          alternatives.set(inside, new JsonPrimitive(to));
        } else {
          swap(held, from, to, false);
        }
      }
    }
  }

  /** Whether a recipe's result is one a rule removes. */
  private static boolean removed(Set<Item> removed, String result) {
    if (result.isEmpty()) {
      return false;
    }
    // tryParse gives null for a malformed id, which counts as not removed.
    Identifier id = Identifier.tryParse(result);
    return id != null && removed.contains(BuiltInRegistries.ITEM.getValue(id));
  }

  /** The item id a recipe produces, read through the recipe codec, or "" if unknown. */
  private static String result(Recipe<?> recipe, RegistryOps<JsonElement> ops) {
    try {
      JsonElement json = Recipe.DIRECT_CODEC.encodeStart(ops, recipe).getOrThrow();
      if (!json.isJsonObject()) {
        return "";
      }
      JsonElement produced = json.getAsJsonObject().get("result");
      // Both a result object with an "id" and a bare result string are accepted; any other shape
      // gives "".
      if (produced instanceof JsonObject product && product.get("id")
          instanceof JsonPrimitive id) {
        return id.getAsString();
      }
      if (produced instanceof JsonPrimitive primitive) {
        return primitive.getAsString();
      }
      return "";
    } catch (RuntimeException broken) {
      // A recipe the codec cannot encode has an unknown result.
      return "";
    }
  }
}
