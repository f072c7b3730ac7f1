/*
 * Formats stat values for display and filters stat reasons and flags. Numbers are rounded to two
 * decimals. A value is shown as a percent in two ways: through a per-column scale from the
 * platform, cached with failures logged once and stored as 0, or for "%" columns by multiplying by
 * 100 and adding a sign. The "dps" column gets a tilde and coarser rounding. reasons() drops guess
 * codes and translates the rest, and effects() keeps only the flags listed in EFFECTS.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Marks;
import com.eltelio.gearbalancer.core.Once;
import com.eltelio.gearbalancer.core.Sheet;
import com.eltelio.gearbalancer.core.Stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** How a cell's value is written, shared by the table, the detail panel and the charts. */
final class Cells {

  /** Per-column percent scale (0 for plain numbers), looked up once per column. */
  private static final Map<String, Double> SCALES = new ConcurrentHashMap<>();

  /**
   * Records which columns have already logged a failure, so each one warns only once.
   */
  private static final Once BROKEN = new Once();

  private Cells() {}

  static double scale(String column) {
    // Only namespaced columns that are neither "%" columns nor text columns have a scale.
    if (!column.contains(":") || column.endsWith("%") || Sheet.isText(column)) {
      return 0;
    }
    // A failure is cached as 0.0 as well, so a broken column is not asked again.
    return SCALES.computeIfAbsent(column, c -> {
      try {
        return Platform.get().percentScale(c);
      } catch (RuntimeException broken) {
        if (BROKEN.first(c)) {
          Common.LOGGER.warn("Could not read the percent scale of {}", c, broken);
        }
        return 0.0;
      }
    });
  }

  /** The scale a typed column reads at (100 for a "%" column). */
  static double typed(String column) {
    return column.endsWith("%") ? 100.0 : scale(column);
  }

  static String number(String column, Stat stat) {
    if (!stat.known()) {
      return "?";
    }
    double scale = scale(column);
    if (scale > 0) {
      // Read out as a percent.
      return Csv.number(Math.round(stat.value() * scale * 100.0) / 100.0) + "%";
    }
    boolean percent = column.endsWith("%");
    // "%" columns hold fractions, so 0.25 becomes 25.
    double v = percent ? stat.value() * 100.0 : stat.value();
    if (column.equals("dps")) {
      // From 10 upward it shows whole numbers (12.6 gives 13); below 10 it shows one decimal (7.46
      // gives 7.5).
      return "~" + Csv.number(v >= 10 ? Math.rint(v) : Math.round(v * 10.0) / 10.0);
    }
    StringBuilder out = new StringBuilder(Csv.number(Math.round(v * 100.0) / 100.0));
    if (percent) {
      // Zero and positive values get a leading "+", while negative ones keep their own minus sign;
      // 0.1 becomes "+10" followed by "%".
      if (v >= 0) {
        out.insert(0, '+');
      }
      out.append('%');
    }
    return out.toString();
  }

  /** Readable reasons for a stat, leaving out the guesses. */
  static List<String> reasons(Stat stat) {
    List<String> out = new ArrayList<>();
    for (String reason : stat.reasons()) {
      // The code is the text before the first colon, or the whole reason when there is no colon; a
      // reason "x:y" is filtered by "x".
      int at = reason.indexOf(':');
      String code = at < 0 ? reason : reason.substring(0, at);
      if (!guess(code)) {
        // The full reason, including anything after the colon, is passed on with a "reason:"
        // prefix.
        out.add(Words.why("reason:" + reason));
      }
    }
    return out;
  }

  /** Reasons that only say what is being guessed rather than anything about the item. */
  private static final java.util.Set<String> GUESSES = java.util.Set.of(
      "hit_hook", "damage_bonus", "attack_hook",
      "stack_dependent", "varies_by_stack", "partly_unread", "custom_durability",
      "ranged_unread");

  /** Whether a reason is a guess about the model rather than a fact about the item. */
  static boolean guess(String reason) {
    return GUESSES.contains(reason);
  }

  /** The flags worth a place of their own, in a fixed order. */
  static final List<String> EFFECTS = List.of("hit_hook", "damage_bonus", "attack_hook",
      "differs_when_worn", "swaps_when_held");

  static List<String> effects(Entry e) {
    List<String> out = new ArrayList<>();
    // The output follows the order from Marks.facts, keeping only the flags listed in EFFECTS.
    for (String fact : Marks.facts(e.liveMarks)) {
      if (EFFECTS.contains(fact)) {
        out.add(fact);
      }
    }
    return out;
  }
}
