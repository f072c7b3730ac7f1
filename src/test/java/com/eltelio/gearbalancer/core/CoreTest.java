/*
 * Runs the core balancing jobs directly, without a server. A shared sword helper builds judged
 * entries, and each test passes them to the sheet, ranking, rule math, draft, snapshot, diff or
 * note classes and checks the exact values returned. Judging is the step the others depend on:
 * both the helper and the snapshot test run it before any stat is read. Each test builds its own
 * entries and Notes, so no state carries between tests.
 */
package com.eltelio.gearbalancer.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core jobs, each through the real classes: judging, the sheet, ranking, rule math, sync, drafts, snapshots, diff, notes. */
class CoreTest {
    /**
     * Builds a judged melee entry with two mainhand ADD lines on bases of 1 damage and 4 speed, so
     * each stat comes out as base plus line. For example, sword(..., 5, -2.4) judges to 6 damage
     * and 1.6 speed. Judge.apply runs last because callers read stats that judging computes from
     * the lines.
     */
    static Entry sword(String id, String name, double damage, double speed) {
        Entry entry = new Entry();
        entry.id = id;
        entry.name = name;
        entry.mod = "minecraft";
        entry.kinds.add("melee");
        entry.after.add(new StatLine("mainhand", Keys.DAMAGE, StatLine.Op.ADD, damage, "base_attack_damage"));
        entry.after.add(new StatLine("mainhand", Keys.SPEED, StatLine.Op.ADD, speed, "base_attack_speed"));
        entry.bases.put(Keys.DAMAGE, 1.0);
        entry.bases.put(Keys.SPEED, 4.0);
        Judge.apply(entry, new Notes(), null);
        return entry;
    }

    @Test
    void judgeTurnsLinesIntoStats() {
        Entry entry = sword("minecraft:iron_sword", "Iron Sword", 5, -2.4);
        assertEquals(6, entry.stat(Keys.DAMAGE).value(), 1e-9);
        assertEquals(1.6, entry.stat(Keys.SPEED).value(), 1e-9);
        // DPS is damage times speed: 6 × 1.6 = 9.6.
        assertEquals(9.6, entry.stat(Keys.DPS).value(), 1e-9);
        // The base is the first reason listed for the damage value.
        assertEquals("base:1", Judge.why(entry, Keys.DAMAGE).get(0));
        // Two curio lines on an attribute the primary slot lacks both count.
        entry.curios.add(new StatLine("curio:ring", "minecraft:generic.armor", StatLine.Op.ADD, 1, "a"));
        entry.curios.add(new StatLine("curio:ring", "minecraft:generic.armor", StatLine.Op.ADD, 2, "b"));
        // Judging again recomputes the stats from the longer curio list, so armor totals 1 + 2 =
        // 3.
        Judge.apply(entry, new Notes(), null);
        assertEquals(3, entry.stat("minecraft:generic.armor").value(), 1e-9);
    }

    @Test
    void sheetExportsCsv() {
        Entry a = sword("x:a", "Blade, long", 5.5, -2.4);
        // Columns are picked by key and headed by the parallel title list. The row's damage is 5.5
        // + 1 base = 6.5.
        String csv = Sheet.csv(List.of(a), List.of(Sheet.NAME, Keys.DAMAGE), List.of("Name", "Damage"), new Notes());
        // A cell holding a comma is wrapped in quotes, and every row, header included, ends with a
        // bare newline.
        assertEquals("Name,Damage\n\"Blade, long\",6.5\n", csv);
        // Whole numbers drop the trailing .0, and quotes inside a quoted cell are doubled.
        assertEquals("2", Csv.number(2.0));
        assertEquals("\"say \"\"hi\"\"\"", Csv.cell("say \"hi\""));
    }

    @Test
    void rankOrdersByValue() {
        Entry a = sword("x:a", "A", 3, -2.4), b = sword("x:b", "B", 8, -2.4);
        // An entry with no lines and no judging has no damage stat, so it lands in the tray rather
        // than the ranked rows.
        Entry plain = new Entry();
        Rank rank = Rank.of(List.of(a, b, plain), Keys.DAMAGE, e -> true);
        // Rows run from the highest value down: B's 9 damage comes before A's 4.
        assertEquals(List.of(b, a), rank.rows.stream().map(Rank.Row::entry).toList());
        assertEquals(1, rank.tray.size());
        // A zoomed axis near a million keeps one label per unit.
        assertEquals(List.of(1e6, 1e6 + 1, 1e6 + 2, 1e6 + 3, 1e6 + 4), new Scale(1e6, 1e6 + 4, false).ticks(5));
    }

    @Test
    void ruleMathAppliesARuleFile() {
        // The draft writes the rule to text and Rules reads it back, so the round trip through the
        // file format is part of the test.
        String file = Draft.text(List.of(Draft.attributeRule("swords", List.of("x:a"), Keys.DAMAGE, "auto", "set_shown", 10, Map.of())));
        Rules rules = Rules.read(Map.of("a.json", file));
        assertFalse(rules.hasErrors(), rules.problems.toString());
        Rules.Rule rule = rules.rules.get(0);
        // Tags under "tags" lose their leading "#" as under "tag".
        Rules tagged = Rules.read(Map.of("t.json", "{\"rules\":[{\"id\":\"t\",\"select\":{\"tags\":[\"#minecraft:swords\"]},\"change\":{\"field\":\"max_stack_size\",\"op\":\"set\",\"value\":1}}]}"));
        assertEquals(Set.of("minecraft:swords"), tagged.rules.get(0).select().tags());
        // The base lookup gives 1 for damage and 4 for any other key, matching the helper's bases.
        List<StatLine> out = RuleMath.apply(sword("x:a", "A", 5, -2.4).after, RuleMath.steps(rule), key -> key.equals(Keys.DAMAGE) ? 1 : 4, "", "x:a", null);
        // After set_shown 10, the shown damage (base plus the rewritten line) is 10, whatever the
        // sword's original 5.
        assertEquals(10, RuleMath.shown(out, Keys.DAMAGE, "mainhand", 1), 1e-9);
    }

    @Test
    void syncCodecPacksSplitsAndJoins() throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("a.json", "{\"rules\":[]}");
        byte[] packed = SyncCodec.pack(files);
        List<byte[]> parts = SyncCodec.split(packed, 7);
        SyncCodec.Assembler assembler = new SyncCodec.Assembler(SyncCodec.hash(packed), parts.size(), SyncCodec.MOST_BYTES, 0);
        // Parts are fed last-first, so arrival order must not matter. The assembler is given the
        // hash and the part count up front.
        for (int i = parts.size() - 1; i >= 0; i--) assembler.add(i, parts.size(), parts.get(i));
        assertTrue(assembler.complete());
        assertEquals(files, SyncCodec.unpack(assembler.join(), SyncCodec.MOST_BYTES));
    }

    @Test
    void draftUndoesAndRedoes() {
        Draft draft = new Draft();
        draft.load(Draft.text(List.of()), null);
        draft.put(Draft.fieldRule("stack", List.of("x:a"), Rules.MAX_STACK_SIZE, "set", 16));
        assertTrue(draft.changed());
        // Undo returns true when it has a step to take and brings the draft back to its loaded,
        // unchanged state.
        assertTrue(draft.undo());
        assertFalse(draft.changed());
        assertTrue(draft.redo());
        assertEquals(1, draft.rules().size());
        // A typed per-shot damage of 12 on an 8-pellet gun whose pellets each deal full damage stores 1.5.
        assertEquals(1.5, Guns.cell("ranged_damage", "set", 12, Map.of(Guns.PELLETS, 8.0, Guns.EACH, 1.0)).value(), 1e-9);
    }

    @Test
    void snapshotRoundTripsAndDiffs(@TempDir Path dir) throws Exception {
        Snapshot snapshot = new Snapshot();
        snapshot.name = "before";
        snapshot.entries.add(sword("x:a", "A", 5, -2.4));
        Path file = dir.resolve("s.json.gz");
        snapshot.saveGzip(file);
        Snapshot back = Snapshot.loadGzip(file);
        assertEquals("before", back.name);
        Entry was = back.entries.get(0);
        // The loaded entry is judged again before comparing, as the helper does for the new
        // entries.
        Judge.apply(was, new Notes(), null);
        // The old list has x:a at 6 damage. The new list has x:a at 7 + 1 = 8 plus a new x:b,
        // giving one added item and one changed item.
        Diff diff = Diff.of(List.of(was), List.of(sword("x:a", "A", 7, -2.4), sword("x:b", "B", 1, -2)), List.of(Keys.DAMAGE));
        assertEquals(1, diff.added.size());
        assertEquals(1, diff.changedItems());
        assertEquals(8, diff.change(diff.changes.get(0).after(), Keys.DAMAGE).now(), 1e-9);
    }

    @Test
    void notesHideByModUnlessTheItemSaysOtherwise() {
        Entry a = sword("x:a", "A", 5, -2.4);
        Notes notes = new Notes();
        notes.edit(Notes.Scope.MOD, a).hidden = true;
        // The mod-scope hiding must survive a write and read of the notes.
        Notes back = Notes.read(notes.write());
        assertTrue(back.hidden(a));
        // An item-scope setting overrides the mod-scope one for that item.
        back.edit(Notes.Scope.ITEM, a).hidden = false;
        assertFalse(back.hidden(a));
    }
}
