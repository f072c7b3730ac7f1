/*
 * Draws armor sets as rows, each with one coloured segment per piece laid end to end and scaled
 * against the largest set armor value, plus a thin toughness line scaled against the toughest set.
 * build() groups the armor entries into sets and precomputes both maxima and the value labels.
 * render() then uses that data each frame, scrolling and clipping the rows and registering hover
 * tooltips and click targets that forward to Chart. Piece and set keys are cached per entry object
 * and cleared when the catalogue revision changes.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.core.ArmorSets;
import com.eltelio.gearbalancer.core.Confidence;
import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Stat;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Armor points by set. One row per set, with its pieces stacked in one bar. */
final class ArmorChart {

  /**
   * Indexed by a piece's position in ArmorSets.PIECES; the legend shows only the first four
   * colours.
   */
  private static final int[] PIECE_COLORS =
      {0xFF6FB7FF, 0xFF7BE08A, 0xFFFFD54F, 0xFFFF8A65, 0xFFE57CFF};
  /**
   * Row height in pixels, also used to turn the scroll offset into a first row index.
   */
  private static final int ROW = 13;

  private final BalanceScreen screen;
  private final Chart chart;
  private List<ArmorSets.Group> sets = List.of();
  /**
   * Keyed by object identity, so a rebuilt Entry gets its keys computed again even if it equals an
   * old one.
   */
  private final Map<Entry, String> pieces = new IdentityHashMap<>();
  private final Map<Entry, String> setKeys = new IdentityHashMap<>();
  private int keysRevision = -1;
  /**
   * Maxima start at 1, so render never divides by zero, and values below 1 are scaled as if the
   * largest were 1.
   */
  private double most = 1;
  private double tough = 1;
  private String[] values = new String[0];

  ArmorChart(BalanceScreen screen, Chart chart) {
    this.screen = screen;
    this.chart = chart;
  }

  int count() {
    return sets.size();
  }

  void build(List<Entry> rows) {
    List<Entry> armor = rows.stream().filter(e -> e.liveKinds.contains("armor")).toList();
    // Piece and set keys are cached per catalogue revision; the cache is also cleared once it has
    // grown well past the armor list.
    if (keysRevision != screen.catalog.revision() || pieces.size() > armor.size() * 4 + 64) {
      pieces.clear();
      setKeys.clear();
      keysRevision = screen.catalog.revision();
    }
    List<ArmorSets.Group> all = ArmorSets.of(armor,
        e -> pieces.computeIfAbsent(e, ArmorSets::piece),
        e -> setKeys.computeIfAbsent(e, ArmorSets::setKey));
    // Unless the singlePieces preference is on, sets with only one piece are left out.
    sets = screen.prefs.singlePieces ? all : all.stream().filter(g -> g.pieces().size() > 1).toList();
    most = 1;
    tough = 1;
    values = new String[sets.size()];
    for (int i = 0; i < sets.size(); i++) {
      ArmorSets.Group set = sets.get(i);
      most = Math.max(most, set.armor());
      tough = Math.max(tough, set.toughness());
      // Value labels are built once per rebuild rather than every frame.
      values[i] = Csv.number(Chart.round(set.armor()))
          + (set.toughness() > 0 ? " / " + Csv.number(Chart.round(set.toughness())) : "")
          + (set.missing() ? " ?" : "");
    }
  }

  void render(Kit kit, int x, int y, int w, int h) {
    // The legend takes the bottom 13 pixels, and the rows get the remaining height less one pixel.
    int legendY = y + h - 13;
    int area = h - 14;
    if (sets.isEmpty()) {
      kit.middle(Words.t("chart.empty"), x, y + area / 2 - 4, w, Theme.soft);
      legend(kit, x, legendY, w);
      return;
    }
    // The names column is a third of the width, kept between 80 and 170; for example w 300 gives
    // 100 and w 600 gives 170.
    int namesW = Math.max(80, Math.min(170, w / 3));
    int valuesW = 70;
    int gap = 6;
    int barX = x + 6 + namesW + gap;
    // The bar keeps at least 20 pixels even when that overlaps the values column.
    int barW = Math.max(20, x + w - 10 - valuesW - barX);
    int offset = kit.scroll("chart:armor", x, y + 2, w, area - 2, sets.size() * ROW);

    kit.clip(x, y + 2, w - 4, area - 2);
    Entry current = screen.table.current();
    Set<String> selected = screen.table.selected;
    // Only visible rows are drawn: it starts at the row under the scroll offset and stops once a
    // row's top is past the area.
    for (int i = Math.max(0, offset / ROW); i < sets.size() && i * ROW - offset < area; i++) {
      ArmorSets.Group set = sets.get(i);
      int ry = y + 2 + i * ROW - offset;
      // The row is highlighted when any of its pieces has the same key as the table's current
      // entry.
      boolean mark = current != null && set.pieces().values().stream()
          .anyMatch(p -> p.key().equals(current.key()));
      if (mark) {
        kit.fill(x, ry, w - 4, ROW, Theme.selected);
      } else if (kit.hover(x, ry, w - 4, ROW)) {
        kit.fill(x, ry, w - 4, ROW, Theme.hover);
      }
      kit.text(set.name(), x + 6, ry + 3, namesW, Theme.text);

      // One bar per piece, stacked.
      int px = barX;
      for (Map.Entry<String, Entry> p : set.pieces().entrySet()) {
        Entry piece = p.getValue();
        Stat stat = piece.stat("minecraft:generic.armor");
        // An unknown armor stat, or one that rounds to zero width, leaves out that piece's
        // segment, and the next segment starts where the last drawn one ended.
        int width = stat.known() ? (int) Math.round(stat.value() / most * barW) : 0;
        if (width <= 0) {
          continue;
        }
        int color = PIECE_COLORS[ArmorSets.PIECES.indexOf(p.getKey())];
        // A piece is drawn as an outline instead of a solid fill when either its armor stat or the
        // entry as a whole is not EXACT.
        boolean hollow = stat.confidence() != Confidence.EXACT
            || piece.overall != Confidence.EXACT;
        if (hollow) {
          kit.outline(px, ry + 2, width, 7, color);
        } else {
          kit.fill(px, ry + 2, width, 7, color);
        }
        if (selected.contains(piece.key())) {
          kit.outline(px, ry + 1, width, 9, Theme.accent);
        }
        if (kit.hover(px, ry, width, ROW)) {
          kit.tooltip(piece.name + "\n" + Words.column("minecraft:generic.armor") + ": "
              + Cells.number("minecraft:generic.armor", stat) + "   "
              + Words.column("minecraft:generic.armor_toughness") + ": "
              + Cells.number("minecraft:generic.armor_toughness",
                  piece.stat("minecraft:generic.armor_toughness"))
              + (hollow ? "\n" + Words.t("chart.tip.hollow", Words.facts(piece)) : ""));
        }
        kit.hit(px, ry, width, ROW, b -> chart.pieceClicked(piece, b));
        px += width;
      }
      // Toughness, drawn as a thin line under the bars so the two are not summed.
      int tw = (int) Math.round(set.toughness() / tough * barW);
      if (tw > 0) {
        kit.fill(barX, ry + 10, tw, 2, Theme.muted);
      }
      kit.text(values[i], x + w - 6 - valuesW, ry + 3, valuesW, Theme.text);

      // The set name opens one of its pieces, since the set is not itself an item.
      Entry first = set.pieces().values().iterator().next();
      kit.hit(x, ry, namesW + gap + 6, ROW, b -> chart.pieceClicked(first, b));
      if (kit.hover(x, ry, namesW + gap + 6, ROW)) {
        kit.tooltip(set.name() + "\n" + set.mod() + "\n"
            + Words.t("chart.pieces", set.pieces().size()));
      }
    }
    kit.unclip();
    legend(kit, x, legendY, w);
  }

  private void legend(Kit kit, int x, int y, int w) {
    kit.fill(x, y - 1, w, 1, Theme.line);
    int px = x + 6;
    int limit = x + w - 6;
    // Each of the four piece swatches is drawn only while at least 30 pixels remain; the legend
    // stops at the first one that does not fit.
    for (int i = 0; i < 4; i++) {
      if (px + 30 >= limit) {
        return;
      }
      kit.fill(px, y + 4, 5, 5, PIECE_COLORS[i]);
      px += 7;
      px += kit.text(Words.t("chart.piece." + ArmorSets.PIECES.get(i)),
          px, y + 2, limit - px, Theme.soft) + 8;
    }
    // The hollow and toughness keys are each drawn only if room is left after the previous items.
    if (px + 30 < limit) {
      kit.outline(px, y + 4, 9, 5, Theme.muted);
      px += 11;
      px += kit.text(Words.t("chart.legend.hollow"), px, y + 2, limit - px, Theme.soft) + 8;
    }
    if (px + 30 < limit) {
      kit.fill(px, y + 6, 9, 2, Theme.muted);
      px += 11;
      kit.text(Words.t("chart.legend.tough"), px, y + 2, limit - px, Theme.soft);
    }
  }
}
