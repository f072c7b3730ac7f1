/*
 * Stores the balance screen's UI state in one lazily loaded instance that Gson writes to ui.json
 * and reads back. load fills nulls that an explicit null in the file would leave, resets an
 * unknown tab, and migrates older layouts before stamping the current LAYOUT. view hands out the
 * current tab's column set and sort, creating it from standard when it is missing or empty.
 * Changes only reach disk when save is called.
 */
package com.eltelio.gearbalancer.client;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Memory for the screen: the open tab, the column set and sort for each tab and the chart
 * options, saved to ui.json.
 */
public final class Prefs {
    /**
     * The columns, sort key and direction saved for one tab; column and sort names are the keys
     * used by standard, such as "dps" or attribute ids.
     */
    public static final class View {
        public List<String> columns = new ArrayList<>();
        public String sort = "name";
        public boolean descending;
    }

    /**
     * Tab ids in display order; tabs() leaves out "curios" when Curios is not installed.
     */
    public static final List<String> TABS = List.of(
        "all", "weapons", "ranged", "armor", "tools", "curios", "mobs");

    /**
     * The curios tab is offered only when Curios is installed.
     */
    public static List<String> tabs() {
        return Platform.get().hasCurios() ? TABS : TABS.stream().filter(tab -> !tab.equals("curios")).toList();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * LAYOUT is the current layout version; a file with a lower layout value is migrated on load.
     */
    private static final int LAYOUT = 3;

    /**
     * Loaded on the first get call and shared by every caller afterwards.
     */
    private static Prefs current;

    public String tab = "weapons";
    public boolean details = true;
    public boolean showRemoved;
    public boolean showHidden;
    public int zoom;
    public boolean differencesOnly;
    /**
     * Keyed by tab id; TreeMap and TreeSet keep the saved JSON in sorted order.
     */
    public Map<String, View> views = new TreeMap<>();
    public Set<String> charts = new TreeSet<>();
    public boolean logScale = true;
    public double target;
    public boolean farRings;
    public boolean singlePieces;
    public String rankBy = "dps";
    public String arrow = "";
    public boolean rankHits;
    public boolean rankMods;
    public boolean rankTier;
    public boolean rankCan;
    /** Version of the saved layout; older files are migrated when loaded. */
    public int layout;

    public static Prefs get() {
        if (current == null) {
            current = load();
        }
        return current;
    }

    private static Prefs load() {
        try {
            final Prefs prefs = GSON.fromJson(Common.read(Common.config().resolve("ui.json")), Prefs.class);
            if (prefs != null) {
                // Gson keeps the field defaults for keys missing from the file, but an explicit
                // null overrides them, so each of these fields is refilled.
                if (prefs.views == null) {
                    prefs.views = new TreeMap<>();
                }
                if (prefs.charts == null) {
                    prefs.charts = new TreeSet<>();
                }
                if (prefs.rankBy == null) {
                    prefs.rankBy = "dps";
                }
                if (prefs.arrow == null) {
                    prefs.arrow = "";
                }
                // An unknown tab falls back to the default.
                if (prefs.tab == null || !tabs().contains(prefs.tab)) {
                    prefs.tab = "weapons";
                }
                // Layouts before 2 drop the saved ranged view.
                if (prefs.layout < 2) {
                    // Removing the ranged view makes view() rebuild it from standard("ranged") on
                    // next use.
                    prefs.views.remove("ranged");
                }
                // Layouts before 3 drop the marks column.
                if (prefs.layout < 3) {
                    for (final View view : prefs.views.values()) {
                        if (view != null && view.columns != null) {
                            view.columns.remove("marks");
                        }
                    }
                }
                // The layout is stamped after the migrations, so the next save records 3 and these
                // steps do not run again; a file at layout 1 drops both the ranged view and the
                // marks columns before it is stamped.
                prefs.layout = LAYOUT;
                // The confidence column is removed on every load.
                for (final View view : prefs.views.values()) {
                    if (view != null && view.columns != null) {
                        view.columns.remove("confidence");
                    }
                }
                return prefs;
            }
        } catch (final RuntimeException broken) {
            // A settings file lost to a bad edit loses the layout, nothing more.
            Common.LOGGER.warn("ui.json was not valid and was reset", broken);
        }
        // A missing key, broken file or null parse result ends here; the fresh instance is stamped
        // with the current layout so its first save is not migrated later.
        final Prefs fresh = new Prefs();
        fresh.layout = LAYOUT;
        return fresh;
    }

    public void save() {
        // The whole object is written, including tab and every view; there is no partial save.
        Common.write(Common.config().resolve("ui.json"), GSON.toJson(this));
    }

    /** The current tab's view, created from the tab's defaults when it has no columns yet. */
    public View view() {
        View view = views.get(tab);
        // An empty column list counts as missing, so a view saved with no columns is replaced by
        // the defaults and its sort is reset too.
        if (view == null || view.columns == null || view.columns.isEmpty()) {
            view = standard(tab);
            views.put(tab, view);
        }
        // A view whose columns were kept but whose sort is null falls back to sorting by name.
        if (view.sort == null) {
            view.sort = "name";
        }
        return view;
    }

    public static View standard(final String tab) {
        final View view = new View();
        // The fixed List.of is copied into an ArrayList so callers, and the migrations in load,
        // can edit the columns; "all" and any unknown tab take the default set.
        view.columns = new ArrayList<>(switch (tab) {
            case "weapons" -> List.of("name", "minecraft:generic.attack_damage", "minecraft:generic.attack_speed",
                "dps", "durability", "mod");
            case "ranged" -> List.of("name", "ranged_damage", "dps", "durability", "mod");
            case "armor" -> List.of("name", "minecraft:generic.armor", "minecraft:generic.armor_toughness",
                "minecraft:generic.knockback_resistance", "durability", "slot", "mod");
            case "tools" -> List.of("name", "tier", "mining_stone", "mining_log", "mining_dirt", "durability",
                "enchantability", "mod");
            case "curios" -> List.of("name", "slot", "minecraft:generic.armor", "minecraft:generic.max_health",
                "minecraft:generic.attack_damage", "mod");
            case "mobs" -> List.of("name", "minecraft:generic.max_health", "minecraft:generic.attack_damage",
                "minecraft:generic.armor", "minecraft:generic.armor_toughness", "minecraft:generic.movement_speed",
                "mod");
            default -> List.of("name", "kind", "minecraft:generic.attack_damage", "minecraft:generic.armor",
                "durability", "mod");
        });
        // Tabs with a numeric main column sort descending on it; the rest sort by name, ascending.
        switch (tab) {
            case "weapons" -> {
                view.sort = "dps";
                view.descending = true;
            }
            // Strongest armor first.
            case "armor" -> {
                view.sort = "minecraft:generic.armor";
                view.descending = true;
            }
            // Fastest stone miners first.
            case "tools" -> {
                view.sort = "mining_stone";
                view.descending = true;
            }
            case "mobs" -> {
                view.sort = "minecraft:generic.max_health";
                view.descending = true;
            }
            // Every other tab sorts by name.
            default -> {
                view.sort = "name";
                view.descending = false;
            }
        }
        return view;
    }
}
