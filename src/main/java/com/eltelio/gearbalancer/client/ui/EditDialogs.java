/*
 * Popups that turn table edits into calls on screen.edits. Bulk applies set, scale, add or remove
 * to one column across chosen entries. AddAttribute picks a registered attribute, an amount, an
 * operation, an optional modifier id and a scope of one item or its armor set. Diff lists pending
 * Drafts changes before saving. Bulk and AddAttribute close themselves only once their input is
 * valid, while Diff closes before saving; armorSet finds the pieces behind AddAttribute's scope,
 * and editableColumns builds a column list of the kind Bulk takes.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.client.Drafts;
import com.eltelio.gearbalancer.core.ArmorSets;
import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Keys;
import com.eltelio.gearbalancer.core.Rules;
import com.eltelio.gearbalancer.core.Stat;
import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.core.Tools;
import com.eltelio.gearbalancer.scan.Attrs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

final class EditDialogs {

    private EditDialogs() {
    }

    /** Bulk edit: set / scale / add / remove one stat across every chosen row. */
    static final class Bulk extends Popup {
        /**
         * Indexes match the op field and the segment control; the name is what edits.bulk
         * receives, and index 3, remove, is the only one taking no value.
         */
        private static final List<String> OPS = List.of("set", "scale", "add", "remove");
        private final BalanceScreen screen;
        private final List<Entry> chosen;
        private final List<String> columns;
        private String column;
        private int op = 1;
        private String value = "";

        Bulk(BalanceScreen screen, List<Entry> chosen, List<String> columns) {
            this.screen = screen;
            this.chosen = chosen;
            this.columns = columns;
            // Prefers attack damage when offered, else the first column, so columns must not be
            // empty or get(0) throws.
            this.column = columns.contains("minecraft:generic.attack_damage") ? "minecraft:generic.attack_damage"
                    : columns.get(0);
        }

        @Override
        String field() {
            return "bulk:value";
        }

        @Override
        boolean shade() {
            return true;
        }

        @Override
        void layout(Kit kit) {
            center(kit, 280, 118);
        }

        @Override
        void render(Kit kit) {
            kit.box(x, y, w, h, Theme.window, Theme.accent);
            kit.text(Words.t("edit.bulk.title", chosen.size()), x + 9, y + 9, w - 18, Theme.strong);
            int label = 60;
            kit.text(Words.t("edit.bulk.stat"), x + 9, y + 29, label, Theme.soft);
            int dx = x + label + 10;
            // The dropdown runs to 9 pixels short of the right edge; clicking opens a Menu with
            // one check per column, the current one ticked, and picking one sets column.
            kit.controls.drop(dx, y + 25, w - 9 - dx + x, Words.column(column), click -> {
                Menu menu = new Menu(screen, dx, y + 25, 16);
                for (String id : columns) {
                    menu.check(Words.column(id), id.equals(column), () -> column = id);
                }
                screen.popup(menu);
            });
            kit.text(Words.t("edit.bulk.how"), x + 9, y + 49, label, Theme.soft);
            kit.controls.segments(x + label + 10, y + 45, Words.all("edit.op.", OPS), op, i -> op = i);
            boolean needsValue = op != 3;
            if (needsValue) {
                kit.text(Words.t("edit.bulk.value"), x + 9, y + 69, label, Theme.soft);
                // The hint suggests a tier name for the tier column, 0.8 for scale, and 10 for set
                // or add.
                kit.focus.field(field(), x + label + 10, y + 65, w - 9 - (label + 10), value,
                    new Focus.Field().max(40).hint(column.equals("tier") ? "iron" : (op == 1 ? "0.8" : "10"))
                        .enter(this::apply), text -> value = text);
            }
            // Apply is enabled for remove, or when parse() yields a number, checked again every
            // frame.
            buttons(kit, screen, Words.t("edit.bulk.apply"), !needsValue || parse() != null, this::apply);
        }

        private Double parse() {
            // Tier values are names read through Tools.level, where a negative level means not
            // recognised; a level of 2 becomes 2.0.
            if (column.equals("tier")) {
                int tier = Tools.level(value);
                return tier < 0 ? null : (double) tier;
            }
            try {
                // Other columns take a plain decimal, so "0.8" gives 0.8 and "abc" gives null.
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException error) {
                return null;
            }
        }

        private void apply() {
            // Remove skips parsing and sends 0.0; for other ops a null parse keeps the popup open.
            Double number = op == 3 ? Double.valueOf(0.0) : parse();
            if (number == null) {
                return;
            }
            screen.closePopup(this);
            // The operation is sent by name, so op 1 sends "scale".
            screen.edits.bulk(chosen, column, OPS.get(op), number);
        }

    }

    /** Add an attribute modifier to one item, or stamp it across its whole set. */
    static final class AddAttribute extends Popup {
        /**
         * Row height 13 with eight visible rows gives a 104-pixel list area.
         */
        private static final int ROW = 13;
        private static final int ROWS = 8;
        private static final String SEARCH = "add:search";
        private static final String VALUE = "add:value";
        private static final String ID = "add:id";
        /**
         * Ordered to match the segment indices: 0 add, 1 base, 2 total.
         */
        private static final List<StatLine.Op> OPERATIONS = List.of(StatLine.Op.ADD, StatLine.Op.MULTIPLY_BASE,
                StatLine.Op.MULTIPLY_TOTAL);

        private final BalanceScreen screen;
        private final Entry entry;
        private final List<Entry> set;
        private final List<String> attributes;
        private final String scroll = "add" + System.identityHashCode(this);

        /**
         * Either attributes itself or a filtered list; cursor and the row loop index into it.
         */
        private List<String> shown;
        private String filter = "";
        private String chosen = "";
        private String value = "";
        private String modifier = "";
        private int operation;
        /**
         * -1 marks no row; mouse hover and the arrow handling in key() both move it.
         */
        private int cursor = -1;
        /**
         * Set by key() so the next render scrolls the cursor row into view, then cleared there.
         */
        private boolean reveal;
        private int scope;

        AddAttribute(BalanceScreen screen, Entry entry, List<Entry> set) {
            this.screen = screen;
            this.entry = entry;
            this.set = set;
            List<String> all = new ArrayList<>();
            // Every registered attribute through Attrs.name, sorted by displayed name ignoring
            // case, with the id breaking ties.
            for (Identifier id : BuiltInRegistries.ATTRIBUTE.keySet()) {
                all.add(Attrs.name(id));
            }
            all.sort(Comparator.comparing(
                    (String id) -> Words.column(id).toLowerCase(Locale.ROOT))
                    .thenComparing(id -> id));
            attributes = all;
            shown = all;
        }

        @Override
        String field() {
            return SEARCH;
        }

        @Override
        boolean shade() {
            return true;
        }

        @Override
        void layout(Kit kit) {
            // A fixed 254 pixels, plus 20 for the scope row when the set has more than one piece.
            center(kit, 300, 248 + 6 + (set.size() > 1 ? 20 : 0));
        }

        /** Narrow the attribute list. */
        private void filter(String text) {
            filter = text;
            // Resetting the cursor matters because old indexes point into the previous list.
            cursor = -1;
            String needle = text.toLowerCase(Locale.ROOT).trim();
            // Matches on the lowercased id or displayed name containing the needle; an empty
            // needle restores the full list.
            shown = needle.isEmpty() ? attributes
                    : attributes.stream().filter(id ->
                    id.contains(needle) || Words.column(id).toLowerCase(Locale.ROOT).contains(needle)).toList();
        }

        /** Take an attribute from the list and move on to its value. */
        private void choose(String id) {
            chosen = id;
            // Reads the stat the table shows for this operation: the raw id for add, its percent
            // key for the multiplies.
            String column = column();
            Stat now = entry.stat(column);
            double scale = Cells.typed(column);
            // Pre-fills only when nothing is typed yet and the stat is known, so choosing again
            // keeps typed input.
            if (value.isBlank() && now.known()) {
                // pre-fill the item's current figure
                double shown = now.value() * (scale > 0 ? scale : 1);
                // Scaled by Cells.typed when positive, then rounded to three decimals: with a
                // scale of 100, a stored 0.12345 shows 12.345.
                value = Csv.number(Math.round(shown * 1000) / 1000.0);
            }
            screen.kit.focus.start(VALUE, true);
        }

        @Override
        void render(Kit kit) {
            kit.box(x, y, w, h, Theme.window, Theme.accent);
            kit.text(Words.t("edit.add.title", entry.name), x + 9, y + 9, w - 18, Theme.strong);

            kit.focus.field(SEARCH, x + 9, y + 24, w - 18, filter,
                new Focus.Field().hint(Words.t("edit.add.search")).max(80).enter(this::pickCursor),
                this::filter);

            int top = y + 42;
            int area = ROWS * ROW;
            // Content height is one ROW per shown attribute; the returned offset is the scroll in
            // pixels.
            int offset = kit.scroll(scroll, x + 2, top, w - 4, area, shown.size() * ROW);
            if (reveal && cursor >= 0) {
                reveal = false;
                // Scrolls only as far as needed: a row above the view goes to the top, one below
                // to the bottom; cursor 10 at offset 0 ends at 143, past 104, so the list scrolls
                // to 39.
                if (cursor * ROW < offset) {
                    kit.scrollTo(scroll, cursor * ROW);
                } else if (cursor * ROW + ROW > offset + area) {
                    kit.scrollTo(scroll, cursor * ROW + ROW - area);
                }
                offset = kit.scrollOf(scroll);
            }
            kit.clip(x + 2, top, w - 8, area);
            // Draws only visible rows, from the first row the offset reaches until a row's top
            // passes the area.
            for (int index = Math.max(0, offset / ROW); index < shown.size()
                    && index * ROW - offset < area; index++) {
                String id = shown.get(index);
                int rowTop = top + index * ROW - offset;
                boolean on = id.equals(chosen);
                // Hover sets cursor, so Enter in the search field takes the row under the mouse
                // just as it takes the arrowed one.
                if (kit.pointed(x + 2, rowTop, w - 8, ROW)) {
                    cursor = index;
                }
                if (on) {
                    kit.fill(x + 2, rowTop, w - 8, ROW, Theme.selected);
                } else if (index == cursor) {
                    kit.fill(x + 2, rowTop, w - 8, ROW, Theme.hover);
                }
                // the attribute's namespace, right-aligned on the row
                String namespace = id.substring(0, id.indexOf(':'));
                // Expects every id to hold a colon; the namespace is trimmed to a third of the
                // width, and the width right returns is kept free by the name.
                int right = kit.right(kit.trim(namespace, w / 3), x + w - 12, rowTop + 3, Theme.soft);
                kit.text(Words.column(id), x + 9, rowTop + 3, w - 30 - right,
                        on ? Theme.strong : Theme.text);
                if (kit.hover(x + 2, rowTop, w - 8, ROW)) {
                    kit.tooltip(id);
                }
                kit.hit("add:row " + id, x + 2, rowTop, w - 8, ROW, click -> {
                    if (click.button() == 0) {
                        // Only button 0 chooses.
                        Sounds.action(() -> choose(id));
                    }
                }, false);
            }
            if (shown.isEmpty()) {
                kit.text(Words.t("pick.none"), x + 9, top + 4, w - 18, Theme.soft);
            }
            kit.unclip();

            int at = top + area + 8;
            int label = 60;

            // how the attribute applies: add, multiply base, or multiply total
            List<String> how = Words.all("edit.add.op.", List.of("add", "base", "total"));
            kit.text(Words.t("edit.add.how"), x + 9, at + 4, label, Theme.soft);
            kit.controls.segments(x + label + 10, at, how, operation, i -> operation = i);
            if (kit.hover(x + label + 10, at, kit.controls.segmentsWidth(how), 16)) {
                kit.tooltip(Words.t("edit.add.op.tip"));
            }
            at += 20;

            // the amount; a trailing % is accepted
            kit.text(Words.t("edit.bulk.value"), x + 9, at + 4, label, Theme.soft);
            // The hint asks for a pick first, then suggests a plain amount for add or a percent
            // for the multiplies.
            kit.focus.field(VALUE, x + label + 10, at, w - 9 - (label + 10), value,
                new Focus.Field().max(40)
                    .hint(chosen.isEmpty() ? Words.t("edit.add.pick")
                        : (operation == 0 ? "10" : "15%")).enter(this::apply),
                text -> value = text);
            at += 20;

            // optional modifier id, flagged when it is not a valid id
            boolean badId = !modifier.isBlank() && Rules.modifierId(modifier) == null;
            // A blank id is allowed; a non-blank one that Rules.modifierId rejects switches the
            // label to the warning text and colour and makes ready() false.
            kit.text(Words.t(badId ? "edit.add.id.bad" : "edit.add.id"),
                x + 9, at + 4, label, badId ? Theme.error : Theme.soft);
            if (kit.hover(x + 9, at, label, 16)) {
                kit.tooltip(Words.t(badId ? "edit.add.id.rule" : "edit.add.id.tip"));
            }
            kit.focus.field(ID, x + label + 10, at, w - 9 - (label + 10), modifier,
                new Focus.Field().max(80).hint(Words.t(scope == 1 ? "edit.add.id.set" : "edit.add.id.blank"))
                    .enter(this::apply),
                text -> modifier = text);

            // The scope switch appears only for a set of two or more; hovering it lists every
            // piece name, one per line.
            if (set.size() > 1) {
                at += 20;
                kit.text(Words.t("edit.add.to"), x + 9, at + 4, label, Theme.soft);
                kit.controls.segments(x + label + 10, at, List.of(Words.t("edit.add.item"),
                        Words.t("edit.add.set", set.size())), scope, i -> scope = i);
                if (kit.hover(x + label + 10, at, kit.controls.segmentsWidth(List.of(
                        Words.t("edit.add.item"), Words.t("edit.add.set", set.size()))), 16)) {
                    List<String> names = new ArrayList<>();
                    for (Entry piece : set) {
                        names.add(piece.name);
                    }
                    kit.tooltip(String.join("\n", names));
                }
            }

            buttons(kit, screen, Words.t("edit.bulk.apply"), ready(), this::apply);
        }

        /** Enter from the list means take the only match, or the arrowed one. */
        private void pickCursor() {
            // An in-range cursor wins; otherwise a single remaining match is taken; otherwise
            // Enter does nothing.
            if (cursor >= 0 && cursor < shown.size()) {
                choose(shown.get(cursor));
            } else if (shown.size() == 1) {
                choose(shown.get(0));
            }
        }

        List<String> shown() {
            return shown;
        }

        int setSize() {
            return set.size();
        }

        void wholeSet(boolean on) {
            // Whole-set scope is only taken when there is more than one piece.
            scope = on && set.size() > 1 ? 1 : 0;
        }

        /** 0 add, 1 base, 2 total. */
        void type(int index) {
            // Out-of-range indexes are clamped: 5 becomes 2, -1 becomes 0.
            operation = Math.max(0, Math.min(index, OPERATIONS.size() - 1));
        }

        private boolean ready() {
            return !chosen.isEmpty() && parse() != null
                && (modifier.isBlank() || Rules.modifierId(modifier) != null);
        }

        /** The table column this attribute reads back as, in this operation. */
        private String column() {
            return operation == 0 ? chosen : Keys.percent(chosen);
        }

        private Double parse() {
            try {
                // Every percent sign is stripped and the number kept as written, so "15%" and "15"
                // both give 15.0.
                return Double.parseDouble(value.trim().replace("%", ""));
            } catch (NumberFormatException error) {
                return null;
            }
        }

        private void apply() {
            if (!ready()) {
                return;
            }
            screen.closePopup(this);
            // Sends the whole set for scope 1, else a one-item list; a non-blank id goes through
            // Rules.modifierId, a blank one as an empty string.
            screen.edits.addAttribute(scope == 1 ? set : List.of(entry), chosen, parse(),
                OPERATIONS.get(operation), modifier.isBlank() ? "" : Rules.modifierId(modifier));
        }

        @Override
        boolean key(int key, int modifiers) {
            // Only codes 81 and 82, and only while the search field has focus, are handled; with
            // an empty list they are still swallowed.
            if (!screen.kit.focus.id().equals(SEARCH)) {
                return false;
            }
            if (key != 81 && key != 82) {
                return false;
            }
            if (shown.isEmpty()) {
                return true;
            }
            // 81 steps forward and 82 back, wrapping with floorMod; with no cursor, 81 starts at
            // the first row and 82 at the last. With five rows, cursor 4 plus 81 goes to 0.
            cursor = cursor < 0 ? (key == 81 ? 0 : shown.size() - 1)
                    : Math.floorMod(cursor + (key == 81 ? 1 : -1), shown.size());
            reveal = true;
            return true;
        }
    }

    /** The live pieces sharing the item's armor set key and tier, in piece order. */
    static List<Entry> armorSet(BalanceScreen screen, Entry entry) {
        // A draft copy is matched through its original; variants and entries without an armor
        // piece get no set.
        Entry base = entry.original != null ? entry.original : entry;
        if (base.variant != 0 || ArmorSets.piece(base).isEmpty()) {
            return List.of();
        }
        String key = ArmorSets.setKey(base);
        String tier = screen.notes().tier(base);
        List<Entry> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // The outer loop over PIECES gives the piece order; each live entry must be a non-variant,
        // non-mob entry of that piece with the same set key and tier, and the ids set keeps one
        // entry per id.
        for (String piece : ArmorSets.PIECES) {
            for (Entry each : screen.catalog.live()) {
                if (each.variant != 0 || each.liveKinds.contains("mob")
                        || !piece.equals(ArmorSets.piece(each))
                        || !key.equals(ArmorSets.setKey(each))
                        || !tier.equals(screen.notes().tier(each))) {
                    continue;
                }
                if (ids.add(each.id)) {
                    out.add(each);
                }
            }
        }
        return out;
    }

    /** What will change, before anything is written. */
    static final class Diff extends Popup {
        private static final int ROW = 12;

        private final BalanceScreen screen;
        private final List<Drafts.Change> changes;
        private final String scroll = "diff" + System.identityHashCode(this);

        Diff(BalanceScreen screen, List<Drafts.Change> changes) {
            this.screen = screen;
            this.changes = changes;
        }

        List<Drafts.Change> changes() {
            return changes;
        }

        @Override
        boolean shade() {
            return true;
        }

        @Override
        void layout(Kit kit) {
            // One ROW per change with at least one row, plus 64, capped at 300: three changes give
            // 100, thirty give 300.
            center(kit, 360, Math.min(300, 64 + Math.max(1, changes.size()) * ROW));
        }

        @Override
        void render(Kit kit) {
            kit.box(x, y, w, h, Theme.window, Theme.accent);
            kit.text(Words.t("edit.diff.title", changes.size()), x + 9, y + 9, w - 18, Theme.strong);

            int top = y + 24;
            // 24 pixels of title above and 28 below are kept out of the scrolled list.
            int area = h - 24 - 28;
            int offset = kit.scroll(scroll, x + 2, top, w - 4, area, changes.size() * ROW);
            kit.clip(x + 2, top, w - 8, area);
            for (int index = Math.max(0, offset / ROW); index < changes.size()
                    && index * ROW - offset < area; index++) {
                Drafts.Change change = changes.get(index);
                int rowTop = top + index * ROW - offset;
                // Tier changes on an edited entry show the tier names of the original and the
                // current entry instead of numbers.
                boolean tier = change.column().equals("tier") && change.entry().original != null;
                String before = tier ? change.entry().original.tier
                        : Cells.number(change.column(), change.before());
                String after = tier ? change.entry().tier
                        : (!change.after().known() && !change.entry().has(change.column()))
                        ? Words.t("edit.diff.gone") : Cells.number(change.column(), change.after());
                int right = kit.right(before + " > " + after, x + w - 12, rowTop + 2, Theme.text);
                kit.text(change.entry().name + "  " + Words.column(change.column()),
                    x + 9, rowTop + 2, w - 26 - right, Theme.muted);
            }
            if (changes.isEmpty()) {
                kit.text(Words.t("edit.diff.none"), x + 9, top + 4, w - 18, Theme.soft);
            }
            kit.unclip();

            // Save is disabled while a save runs; buttons returns the width it used, so the note
            // beside it is sized to fit.
            int used = buttons(kit, screen, Words.t("edit.save"), !screen.edits.saving(), this::accept);
            kit.text(Words.t("edit.diff.later"), x + 9, y + h - 18, w - used - 30, Theme.soft);
        }

        private void accept() {
            screen.closePopup(this);
            // When drafts report a world-changing edit, the save goes through a confirm dialog
            // instead of running at once.
            if (screen.drafts.worldChanging()) {
                screen.confirm(Words.t("edit.world.ask"), Words.t("edit.save"), screen.edits::save);
            } else {
                screen.edits.save();
            }
        }

        @Override
        boolean key(int key, int modifiers) {
            if (key == 40 || key == 88) {
                accept();
                return true;
            }
            return false;
        }
    }

    /** Editable columns of the current view, followed by the common stats. */
    static List<String> editableColumns(BalanceScreen screen) {
        List<String> out = new ArrayList<>();
        // View columns come first, kept only where Drafts.editable allows.
        for (String column : screen.prefs.view().columns) {
            if (Drafts.editable(column)) {
                out.add(column);
            }
        }
        // The six common stats are appended when missing, so the list always holds at least those
        // six.
        for (String extra : List.of("minecraft:generic.attack_damage", "minecraft:generic.attack_speed",
                "minecraft:generic.armor", "minecraft:generic.armor_toughness", "durability", "stack_size")) {
            if (!out.contains(extra)) {
                out.add(extra);
            }
        }
        return out;
    }
}
