/*
 * Rescales the mining speeds stored in an item's tool component by a rule-derived factor, and
 * corrects break speed and drop eligibility while a player mines. patch builds a new Tool from the
 * unscaled one and records it in an identity map that points back to its source, so later passes
 * and runtime reads can recover the unscaled speeds. read, speed and harvest reach that source
 * through driven, which trusts it only after a probe stack shows that the item's destroy speed
 * really comes from its tool component. The per-item normal speed is cached, and the cache is
 * cleared whenever RuleEngine.current() returns a different compiled rule set.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Projectiles;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.Rules;
import com.eltelio.gearbalancer.core.Tools;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tool rules: scales the mining speeds of an item's tool component and gates
 * block drops by a changed tool tier.
 */
public final class ToolRules {

  /** The change field that scales mining speed. */
  private static final String TOOL_FIELD = "tool.speed";

  /** Tags that deny drops on each tier, indexed by tool level. */
  private static final List<TagKey<Block>> INCORRECT = List.of(
      BlockTags.INCORRECT_FOR_WOODEN_TOOL,
      BlockTags.INCORRECT_FOR_STONE_TOOL,
      BlockTags.INCORRECT_FOR_IRON_TOOL,
      BlockTags.INCORRECT_FOR_DIAMOND_TOOL,
      BlockTags.INCORRECT_FOR_NETHERITE_TOOL);

  /** Stone, log and dirt, probed to read an item's mining speeds. */
  private static final List<BlockState> PROBES =
      List.of(Blocks.STONE.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(),
          Blocks.DIRT.defaultBlockState());

  /** The unscaled normal speed per item, cleared whenever the compiled rules change. */
  private static final Map<Item, Double> NORMAL = new ConcurrentHashMap<>();

  /** Every rebuilt Tool mapped to the Tool it was scaled from, by identity. */
  private static volatile Map<Tool, Origin> origins = new IdentityHashMap<>();
  /**
   * The compiled rule set that NORMAL was filled for, compared by identity in normal(Item) to
   * decide when the cache is stale.
   */
  private static volatile RuleEngine.Compiled seen;

  /**
   * Links a rebuilt Tool to its unscaled source and caches the result of the driven probe for that
   * Tool.
   */
  private static final class Origin {
    final Tool from;
    /**
     * Null until driven has probed this Tool, then true or false for good.
     */
    volatile Boolean driven;

    Origin(Tool from) {
      this.from = from;
    }
  }

  private ToolRules() {}

  /** The tool changes the current rules make to an item. */
  public static List<Rules.Change> changes(Item item) {
    // An item with no compiled steps has no changes at all.
    List<RuleMath.Step> steps = RuleEngine.current().fields().get(item);
    return steps == null ? List.of() : changes(steps);
  }

  private static List<Rules.Change> changes(List<RuleMath.Step> steps) {
    if (steps.isEmpty()) {
      return List.of();
    }
    List<Rules.Change> out = new ArrayList<>();
    for (RuleMath.Step step : steps) {
      // Only steps whose field Tools.is accepts are kept; steps for every other field are ignored
      // here.
      if (Tools.is(step.change().field())) {
        out.add(step.change());
      }
    }
    return out;
  }

  /** Fills the entry's mining speeds from the unscaled tool, then applies the item's tool changes. */
  public static void read(Entry entry, Item item) {
    // Unscaled speeds are read only when the held component is one of this class's rebuilds and
    // the item really follows it; otherwise entry.plain keeps its values.
    Tool from = driven(item, item.components().get(DataComponents.TOOL));
    if (from != null) {
      // Each probe block is paired with the Tools.MINING key at the same index, and only keys
      // already present in entry.plain are overwritten.
      for (int index = 0; index < PROBES.size(); index++) {
        String key = Tools.MINING.get(index);
        if (entry.plain.containsKey(key)) {
          entry.plain.put(key, (double) from.getMiningSpeed(PROBES.get(index)));
        }
      }
    }
    Tools.read(entry, changes(item));
  }

  /** Rebuilds the item's tool component with its speeds scaled by the rule factor. */
  static void patch(Item item, DataComponentMap original, List<RuleMath.Step> steps,
      DataComponentMap.Builder builder) {
    Tool tool = original.get(DataComponents.TOOL);
    var changes = changes(steps);
    // With no tool component, or no change touching tool.speed, the builder is left untouched.
    if (tool == null || !Projectiles.touches(changes, TOOL_FIELD)) {
      return;
    }
    // Scale from the unscaled tool, never from an earlier rebuild.
    Tool base = origin(tool) != null ? origin(tool) : tool;
    double factor;
    try {
      // The factor is worked out against the item's normal speed measured with the unscaled tool.
      factor = Tools.factor(normal(item, base), changes);
    } catch (RuntimeException broken) {
      return; // An item whose speed cannot be read is left unchanged.
    }
    // A factor of exactly 1 builds no new Tool and adds no origins entry.
    if (factor == 1.0) {
      return;
    }
    List<Tool.Rule> rules = new ArrayList<>();
    for (Tool.Rule rule : base.rules()) {
      // Rules without a speed keep an empty speed; only the rules that have one are scaled.
      rules.add(new Tool.Rule(rule.blocks(),
          rule.speed().map(speed -> scale(speed, factor)), rule.correctForDrops()));
    }
    Tool next = new Tool(rules, scale(base.defaultMiningSpeed(), factor),
        base.damagePerBlock(), base.canDestroyBlocksInCreative());
    // Copy-on-write: the map is copied, extended and then published through the volatile field, so
    // readers never iterate a map while it is being changed.
    var more = new IdentityHashMap<>(origins);
    more.put(next, new Origin(base));
    origins = more;
    builder.set(DataComponents.TOOL, next);
  }

  /** Scales a speed above 1; speeds at or below 1 are left as they are. */
  private static float scale(float speed, double factor) {
    // For example, speed 8 with factor 1.5 gives 12, while speeds of 1 or 0.5 stay as they are, so
    // slow or neutral speeds are never raised.
    return speed > 1f ? (float) (speed * factor) : speed;
  }

  /** The Tool a rebuilt Tool was scaled from, or null if it was not rebuilt here. */
  private static Tool origin(Tool tool) {
    // Identity lookup: only the exact Tool instance that patch built matches, not an equal copy.
    Origin origin = tool == null ? null : origins.get(tool);
    return origin == null ? null : origin.from;
  }

  /** The breaking speed corrected for every matching tool speed rule. */
  public static float speed(Player player, BlockState state, float speed) {
    // When tool rules are off, the caller's speed passes through.
    if (!RuleEngine.current().tools()) {
      return speed;
    }
    ItemStack held = player.getMainHandItem();
    if (held.isEmpty()) {
      return speed;
    }
    var changes = changes(held.getItem());
    if (!Projectiles.touches(changes, TOOL_FIELD)) {
      return speed;
    }
    // observed comes from the stack's current, possibly scaled, component; base falls back to it
    // when no unscaled source is trusted.
    double observed = held.getDestroySpeed(state);
    double base = base(held, state, observed);
    double factor = Tools.factor(normal(held.getItem()), changes);
    // The caller's speed is multiplied by what Tools.corrected returns from the base and observed
    // speeds, the factor and the player's mining efficiency attribute.
    return (float) (speed * Tools.corrected(base, observed, factor,
        player.getAttributeValue(Attributes.MINING_EFFICIENCY)));
  }

  /** Whether the block may drop, judged by the item's changed tool tier. */
  public static boolean harvest(Player player, BlockState state, boolean can) {
    // Blocks that drop with any tool keep the caller's answer.
    if (!RuleEngine.current().tools() || !state.requiresCorrectToolForDrops()) {
      return can;
    }
    ItemStack held = player.getMainHandItem();
    if (held.isEmpty()) {
      return can;
    }
    // A negative level means the rules set no tier. Otherwise the level indexes INCORRECT; for
    // example, level 2 denies drops on blocks tagged incorrect for iron tools.
    int level = Tools.level(changes(held.getItem()));
    if (level < 0) {
      return can;
    }
    // The caller's answer is replaced: drops need an unscaled speed above 1 on this block and a
    // block outside the tier's incorrect tag.
    return base(held, state, held.getDestroySpeed(state)) > 1.0
        && !state.is(INCORRECT.get(level));
  }

  /** The held item's unscaled speed on the block, or the observed speed if it is unknown. */
  private static double base(ItemStack held, BlockState state, double observed) {
    Tool from = driven(held.getItem(), held.get(DataComponents.TOOL));
    return from != null ? from.getMiningSpeed(state) : observed;
  }

  /**
   * The origin of a rebuilt Tool, but only if the item's mining speed really
   * follows its tool component; checked once per Tool.
   */
  private static Tool driven(Item item, Tool tool) {
    // A Tool that patch did not build has no origin, so its caller falls back.
    Origin origin = tool == null ? null : origins.get(tool);
    if (origin == null) {
      return null;
    }
    Boolean driven = origin.driven;
    if (driven == null) {
      // Assumed driven until a probe block disagrees.
      driven = true;
      try {
        // A fresh stack of the item carries the rebuilt tool. If its destroy speed differs from
        // the tool's own speed on any probe block, something other than the component decides the
        // speed.
        ItemStack probe = new ItemStack(item);
        probe.set(DataComponents.TOOL, tool);
        for (BlockState probed : PROBES) {
          if (probe.getDestroySpeed(probed) != tool.getMiningSpeed(probed)) {
            driven = false;
          }
        }
      } catch (RuntimeException broken) {
        // A failure while probing counts as not driven.
        driven = false;
      }
      // Cached on the Origin, so each rebuilt Tool is normally probed once.
      origin.driven = driven;
    }
    return driven ? origin.from : null;
  }

  private static double normal(Item item) {
    RuleEngine.Compiled now = RuleEngine.current();
    // A new compiled rule set makes every cached normal speed stale.
    if (seen != now) {
      seen = now;
      NORMAL.clear();
    }
    // Computed once per item from the tool component that FieldPatch.components reports for it.
    return NORMAL.computeIfAbsent(item, each ->
        normal(each, FieldPatch.components(each).get(DataComponents.TOOL)));
  }

  /** The item's normal speed, read from the probe blocks with its unscaled tool. */
  private static double normal(Item item, Tool tool) {
    ItemStack stack = new ItemStack(item);
    // origin accepts null, so items without a tool component fall through to the stack's own
    // speeds.
    Tool from = origin(tool);
    if (tool != null) {
      // The stack is probed with the unscaled tool, so the normal speed never includes an earlier
      // scaling.
      stack.set(DataComponents.TOOL, from != null ? from : tool);
    }
    // The three probe speeds are passed under named keys in PROBES order: stone, log, dirt.
    return Tools.normal(Map.of(
        "mining_stone", (double) stack.getDestroySpeed(PROBES.get(0)),
        "mining_log", (double) stack.getDestroySpeed(PROBES.get(1)),
        "mining_dirt", (double) stack.getDestroySpeed(PROBES.get(2))));
  }
}
