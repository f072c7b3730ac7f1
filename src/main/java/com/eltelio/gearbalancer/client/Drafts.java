/*
 * Holds the client's single editing draft, its file on disk, and cached previews of catalog
 * entries with the draft's rules replayed over them. Edit methods (cell, cells, added, bulk, rule,
 * importFiles) build JSON rules, put them into the draft, and then call persist, which hands the
 * draft's newest state to one background writer thread. Read methods (rows, all, changes,
 * changeCount) merge the rule files with the draft's editor.json and compile them once per rule
 * list. They then replay them over each entry and mark each stat that differs as drafted. The
 * caches are keyed on draft revision, catalog revision and list identity; open and release reset
 * them, and save sends editor.json to the server and reloads the catalog once the server accepts
 * it.
 */
package com.eltelio.gearbalancer.client;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Draft;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Exchange;
import com.eltelio.gearbalancer.core.Guns;
import com.eltelio.gearbalancer.core.Judge;
import com.eltelio.gearbalancer.core.Keys;
import com.eltelio.gearbalancer.core.MobMath;
import com.eltelio.gearbalancer.core.Once;
import com.eltelio.gearbalancer.core.Preview;
import com.eltelio.gearbalancer.core.Projectiles;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.Rules;
import com.eltelio.gearbalancer.core.Sheet;
import com.eltelio.gearbalancer.core.Slots;
import com.eltelio.gearbalancer.core.Stat;
import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.core.StatMath;
import com.eltelio.gearbalancer.core.Tools;
import com.eltelio.gearbalancer.rules.MobRules;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** The client's editing state: the draft, and a lazy preview applied to the visible page. */
public final class Drafts {
    /** Column display name to item data component, for fields stats can't reach. */
    public static final Map<String, String> FIELDS = Map.of("durability", "max_damage", "stack_size", "max_stack_size",
            "nutrition", "food.nutrition", "saturation", "food.saturation", "fire_resistant", "fire_resistant");

    /**
     * The one shared instance; the constructor is private, so every caller works on this draft and
     * these caches.
     */
    private static final Drafts INSTANCE = new Drafts();

    public static Drafts get() { return INSTANCE; }

    /**
     * Picks the draft's file: one file per remote server, named after its address, or one shared
     * file for singleplayer and when no server is set.
     */
    private static Path file() {
        Minecraft game = Minecraft.getInstance();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // an address such as host:25565 gives drafts/host_25565.json.
        if (!game.hasSingleplayerServer() && game.getCurrentServer() != null)
            return Common.config().resolve("drafts").resolve(
                    game.getCurrentServer().ip.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
        return Common.config().resolve("draft.json");
    }
    /**
     * The saved rule files: the local rule engine's own when running locally, otherwise the copy
     * synced from the server.
     */
    public static Map<String, String> files() {
        return SyncClient.local() ? RuleEngine.files() : SyncClient.files();
    }

    private final Draft draft = new Draft();
    private final Catalog catalog = Catalog.get();
    /**
     * The editor.json text the draft was last loaded or saved against; open compares it with the
     * saved rules to tell when to reload.
     */
    private String loadedFrom;
    /**
     * Volatile because the client thread sets it while the writer thread reads it in writePending.
     */
    private volatile Path target;
    /**
     * The preview cache is valid only while both numbers match the draft and catalog revisions; -1
     * is written to force the next read to rebuild.
     */
    private int previewRevision = -1, previewCatalog = -1;
    /** The source list the preview was made from, compared by reference. */
    private List<Entry> previewSource, previewed = List.of();
    /**
     * The merged rules, rebuilt by rules() when the draft revision or the synced file map changes.
     */
    private Rules rules = Rules.empty();
    private int rulesRevision = -1;
    /** The synced rule files behind {@link #rules}, compared by reference so a sync change rebuilds them. */
    private Map<String, String> rulesFiles;
    /**
     * Cached result of changeCount, with the two revisions it was counted at.
     */
    private int countRevision = -1, countCatalog = -1, count;
    /** The draft's written rules and their compiled form, so a replay compiles once, not once per stack. */
    private List<Rules.Rule> builtFor;
    private List<List<RuleMath.Step>> built = List.of();
    /** Where each rule writes into the draft, so a replay keeps only the rules a stack could touch. */
    private Preview.Index index = Preview.Index.of(List.of());
    /** A stack's registry facts, keyed by the catalog entry's identity, and reset when the catalog changes. */
    private final Map<Entry, Rules.Facts> factsCache = new IdentityHashMap<>();
    /**
     * The catalog revision factsCache was filled at; a different revision empties the cache before
     * the next lookup.
     */
    private int factsCatalog = -1;

    /**
     * One daemon thread, so queued writes run one after another and never hold the game open at
     * exit.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Gear Balancer draft writer");
        thread.setDaemon(true);
        return thread;
    });
    /** The newest draft text waiting to be written, so a burst of edits writes the disk only once. */
    private final AtomicReference<String> pending = new AtomicReference<>();

    private Drafts() {}

    public Draft draft() { return draft; }
    /** True when this account may save; the draft itself is kept either way. */
    public boolean allowed() { return SyncClient.canEdit() && catalog.viewed() == null; }
    /** True when there is anything to show as changed: a live draft, with the editor on own gear. */
    public boolean changed() { return draft.changed() && catalog.viewed() == null; }

    /** Loads the draft again when the saved rules or the draft's file changed. */
    public void open() {
        // The saved editor.json, or the empty string when there is none.
        String saved = files().getOrDefault("editor.json", "");
        Path wanted = file();
        // Reloads when the saved rules changed, for example after another save, or when the file
        // path changed, for example after joining a different server.
        if (!saved.equals(loadedFrom) || !wanted.equals(target)) {
            // Write the pending draft to the file being left before switching.
            flush();
            target = wanted;
            // The draft is rebuilt from the saved rules together with whatever the draft file
            // holds.
            draft.load(saved, Common.read(wanted));
            loadedFrom = saved;
        }
        // These are cleared on every open, even without a reload, so the next rules, rows and
        // changeCount calls rebuild from the current state.
        rulesRevision = -1;
        previewRevision = -1;
        countRevision = -1;
    }

    /** Writes the draft to its file in the background, keeping only the newest one waiting. */
    private void persist() {
        // The target is resolved lazily, for edits made before open ever ran.
        if (target == null) target = file();
        // getAndSet returns the previous waiting text; when it is non-null, a write task is
        // already queued and will pick up this newer text. For three quick edits, the first queues
        // a task and the next two only replace the text, so only the third state is written.
        if (pending.getAndSet(draft.state()) != null) return;
        // Only the edit that found nothing waiting reaches this line, so at most one write task is
        // queued at a time.
        WRITER.execute(this::writePending);
    }

    /** Takes the newest waiting draft and writes it, holding a second writer out so the last edit lands. */
    private synchronized void writePending() {
        // Taking and clearing the text in one step means that if flush runs first, the queued task
        // later finds null and writes nothing.
        String text = pending.getAndSet(null);
        Path file = target;
        // Nothing is written while no text is waiting or before any target has been resolved.
        if (text != null && file != null) Common.write(file, text);
    }

    /** Drops the cached previews, rules and facts without writing the draft out. */
    public void release() {
        // Only caches are cleared; the draft and any waiting write are kept, so the next read
        // rebuilds everything from scratch.
        previewRevision = -1;
        previewCatalog = -1;
        previewSource = null;
        previewed = List.of();
        rules = Rules.empty();
        rulesRevision = -1;
        rulesFiles = null;
        countRevision = -1;
        countCatalog = -1;
        count = 0;
        builtFor = null;
        built = List.of();
        index = Preview.Index.of(List.of());
        factsCache.clear();
        factsCatalog = -1;
    }

    /** Writes the pending draft out now. */
    public void flush() { writePending(); }

    /**
     * undo and redo persist only when the draft reports that a step was actually taken.
     */
    public void undo() { if (draft.undo()) persist(); }
    public void redo() { if (draft.redo()) persist(); }

    public void remove(String id) {
        draft.remove(id);
        persist();
    }

    public void discard() {
        draft.discard();
        persist();
    }

    private Rules rules() {
        // Locally there is no synced map, so null is remembered and only the draft revision
        // decides a rebuild.
        Map<String, String> remote = SyncClient.local() ? null : SyncClient.files();
        // The synced map is compared by reference, so a sync that swaps in a new map rebuilds the
        // rules even when the draft has not moved.
        if (rulesRevision != draft.revision() || remote != rulesFiles) {
            // A sorted copy of the saved files, where the draft's own text replaces the saved
            // editor.json.
            Map<String, String> all = new TreeMap<>(files());
            all.put("editor.json", draft.fileText());
            rules = Rules.read(all);
            rulesRevision = draft.revision();
            rulesFiles = remote;
        }
        return rules;
    }

    /** The whole catalog with every changed stack previewed. */
    public List<Entry> all() {
        // Unlike rows, this previews every catalog entry without a cache and even when nothing is
        // changed.
        List<Rules.Rule> list = rules().rules;
        List<Entry> out = new ArrayList<>();
        for (Entry entry : catalog.entries()) {
            Entry shown = preview(entry, list);
            // A stack with ruleless stats shows as changed by the rules even when the preview left it alone.
            if (shown.original == null && !entry.ruleless.isEmpty()) {
                shown = entry.copy();
                // The copy shares the entry's stats map and is marked with the single pseudo-key
                // "rules" instead of per-stat keys.
                shown.stats = entry.stats;
                shown.original = entry;
                shown.drafted = Set.of("rules");
            }
            out.add(shown);
        }
        return out;
    }

    /** The entries with every draft rule on top, cached until the draft, the catalog or the source changes. */
    public List<Entry> rows(List<Entry> source) {
        // With nothing to show as changed, the caller's own list comes back as it is.
        if (!changed()) return source;
        // The source must be the very same list object as last time; an equal but new list
        // rebuilds.
        if (previewRevision == draft.revision() && previewCatalog == catalog.revision() && previewSource == source)
            return previewed;

        List<Rules.Rule> list = rules().rules;
        List<Entry> out = new ArrayList<>(source.size());
        // Each entry is previewed against the same rule list, so the compiled form and facts
        // caches are shared across the loop.
        for (Entry entry : source) out.add(preview(entry, list));

        previewed = out;
        previewSource = source;
        previewRevision = draft.revision();
        previewCatalog = catalog.revision();
        return out;
    }

    /** Previews a mob by replaying attribute rules against its base values. */
    private Entry previewMob(Entry entry, List<Rules.Rule> list) {
        // An id that does not parse, or that names no entity type, leaves the entry unchanged.
        Identifier id = Identifier.tryParse(entry.id);
        EntityType<?> type = id == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null) return entry;
        // Only the steps whose conditions match this entity type's facts are kept; none means
        // nothing to preview.
        List<RuleMath.Step> steps = MobMath.steps(list, MobRules.facts(type, false));
        if (steps.isEmpty()) return entry;
        // The result gives new base values and a list of modifiers; bases are written first, and
        // each attribute's modifiers then apply as the game applies them.
        MobMath.Result result = MobMath.apply(entry.plain, null, steps);
        Entry out = entry.copy();
        result.bases().forEach(out.plain::put);
        // StatMath.total adds first and scales the new base plus the adds: starting from 20 and
        // applying ADD 4, MULTIPLY_BASE 0.5 and MULTIPLY_TOTAL 0.1 gives 24, then 24 + 24 * 0.5 =
        // 36, then 36 * 1.1 = 39.6.
        Map<String, List<StatLine>> lines = new LinkedHashMap<>();
        for (MobMath.Modifier step : result.modifiers())
            lines.computeIfAbsent(step.attribute(), key -> new ArrayList<>())
                    .add(new StatLine("", step.attribute(), step.op(), step.amount(), step.id()));
        lines.forEach((attribute, group) -> out.plain.put(attribute, StatMath.total(out.plain.getOrDefault(attribute, 0.0), group)));
        // Mobs are judged without worn gear.
        Judge.apply(out, catalog.notes(), null);
        Set<String> drafted = new HashSet<>();
        // A key the original entry lacked is compared with NaN as its before value.
        for (String key : out.plain.keySet())
            if (!StatMath.near(out.plain.get(key), entry.plain.getOrDefault(key, Double.NaN))) drafted.add(key);
        // When no value moved, the original entry itself is returned, so callers see original as
        // null and drafted as untouched.
        if (drafted.isEmpty()) return entry;
        out.drafted = drafted;
        out.original = entry;
        return out;
    }

    private Entry preview(Entry entry, List<Rules.Rule> list) {
        // Mobs take their own path, which is outside the try block below, so a failure there is
        // not caught here.
        if (entry.liveKinds.contains("mob")) return previewMob(entry, list);
        try {
            Rules.Facts facts = cachedFacts(entry);
            // The compiled steps and the index let Preview keep only the rules that match this
            // stack's facts.
            List<RuleMath.Step> steps = Preview.steps(list, built(list), index, facts);
            // With no steps and no ruleless stats, there is nothing to replay and the entry comes
            // back as it is.
            if (steps.isEmpty() && entry.ruleless.isEmpty() && entry.rulelessPlain.isEmpty()) return entry;
            Entry out = Preview.apply(entry, steps, RuleEngine::base, entry.wornSlot);
            // Worn gear is judged only while the editor shows the player's own gear, not someone
            // else's.
            Judge.apply(out, catalog.notes(), catalog.viewed() == null ? catalog.worn() : null);

            Set<String> drafted = new HashSet<>();
            for (String key : out.stats.keySet()) {
                Stat now = out.stat(key);
                Stat before = entry.stat(key);
                // A plan that sets an attribute the entry lacked is a change, not a match for its fill.
                if (now.known() == before.known() && (!now.known() || StatMath.near(now.value(), before.value())))
                    continue;
                drafted.add(key);
            }
            // A plan can erase a whole attribute too; it must show as its own change even though nothing
            // was filled in its place.
            for (String key : entry.stats.keySet()) if (!out.has(key)) drafted.add(key);
            // A changed tier is recorded under the pseudo-key "tier".
            if (!Objects.equals(out.tier, entry.tier)) drafted.add("tier");
            if (drafted.isEmpty()) return entry;
            out.drafted = drafted;
            out.original = entry;
            return out;
        } catch (RuntimeException broken) {
            // Warn about each stack once, so a stack that always fails does not flood the log.
            if (BROKEN.first(entry.key()))
                Common.LOGGER.warn("Gear Balancer could not preview {}", entry.key(), broken);
            return entry;
        }
    }

    /** A rule id no rule in this draft already uses, so a bulk edit never replaces an earlier one. */
    private String bulkId() {
        // The id is built from the current time in milliseconds, and a suffix counts up from 2
        // until it is free. With bulk_N and bulk_N_2 taken, the result is bulk_N_3.
        String base = "bulk_" + System.currentTimeMillis();
        Set<String> taken = new HashSet<>();
        for (JsonObject rule : draft.rules()) if (rule.has("id")) taken.add(rule.get("id").getAsString());
        String id = base;
        for (int count = 2; taken.contains(id); count++) id = base + "_" + count;
        return id;
    }

    /** The rules compiled, with their index, once per rule list. */
    private List<List<RuleMath.Step>> built(List<Rules.Rule> list) {
        // Compared by reference: rules() keeps returning the same Rules object until it rebuilds,
        // so the list identity marks a new rule set.
        if (builtFor != list) {
            built = Preview.build(list);
            index = Preview.Index.of(list);
            builtFor = list;
        }
        return built;
    }

    /** Builds a stack's facts once per catalog revision. */
    private Rules.Facts cachedFacts(Entry entry) {
        if (factsCatalog != catalog.revision()) {
            factsCache.clear();
            factsCatalog = catalog.revision();
        }
        // IdentityHashMap keys on the entry object itself, so entries recreated by a catalog
        // reload miss the cache even when their contents are equal.
        return factsCache.computeIfAbsent(entry, Drafts::facts);
    }

    /**
     * Facts for conditions: the id, mod and tags, plus item kinds and the ids of its data
     * components.
     */
    private static Rules.Facts facts(Entry entry) {
        Identifier id = Identifier.tryParse(entry.id);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        // An unknown item still gets facts, but with empty kinds and component sets.
        if (item == null) return new Rules.Facts(entry.id, entry.mod, entry.tags, Set.of(), Set.of());
        // The components RuleEngine keeps as the item's original are preferred, falling back to
        // the item's current components when it has none.
        DataComponentMap components = RuleEngine.original(item);
        if (components == null) components = item.components();
        Set<String> ids = new HashSet<>();
        // Component types without a registry key are left out of the id set.
        components.keySet().forEach(type -> {
            Identifier key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (key != null) ids.add(key.toString());
        });
        return new Rules.Facts(entry.id, entry.mod, entry.tags, RuleEngine.kinds(item, components, entry.tags), ids);
    }

    /** Every changed stat as the before/after pair the pane and the space view render. */
    public record Change(Entry entry, String column, Stat before, Stat after) {}

    /**
     * One Change per drafted key of each previewed catalog row that has an original to compare
     * with.
     */
    public List<Change> changes() {
        List<Change> out = new ArrayList<>();
        for (Entry entry : rows(catalog.entries())) {
            if (entry.drafted.isEmpty() || entry.original == null) continue;
            for (String key : entry.drafted) out.add(new Change(entry, key, entry.original.stat(key), entry.stat(key)));
        }
        return out;
    }

    /** How many stats the draft changes, counted again only when the draft or the catalog changes. */
    public int changeCount() {
        // Recounting builds every change, so the count is cached against both revisions.
        if (countRevision != draft.revision() || countCatalog != catalog.revision()) {
            count = changes().size();
            countRevision = draft.revision();
            countCatalog = catalog.revision();
        }
        return count;
    }

    /** A message key plus its arguments, told to the screen that shows it. */
    public record Said(String key, Object... args) {}
    /**
     * Field columns and projectile columns are always editable. Other columns must be namespaced
     * attribute ids, such as a:b or a:b%, that Sheet does not show as text, and dps never is.
     */
    public static boolean editable(String column) {
        if (FIELDS.containsKey(column) || Projectiles.column(column)) return true;
        // Any other attribute column edits as a rule, except dps and the columns Sheet shows as text.
        if (column.equals("dps")) return false;
        return column.contains(":") && !Sheet.isText(column);
    }

    /**
     * The curio slot of the first curio line naming a column, for a stat not on the stack's normal lines.
     * Null when the stack has no curio lines or carries the stat on its normal lines, and when no curio
     * line names it while the stack has normal lines; otherwise the first curio line's slot.
     */
    private static String curioSlot(Entry entry, String column) {
        // With curios for ring a:x and necklace a:y and no normal lines, column a:y gives necklace
        // and column a:z gives ring, the first curio's slot. With normal lines that lack a:z, the
        // result is null.
        if (entry.curios.isEmpty() || entry.after.stream().anyMatch(line -> line.attribute().equals(column)))
            return null;
        for (var line : entry.curios) if (line.attribute().equals(column)) return line.slot();
        if (!entry.after.isEmpty()) return null;
        return entry.curios.get(0).slot();
    }

    /** Drops the rule a cell edit wrote. */
    public void clear(Entry entry, String column) {
        // The rule id is the same one cellRule gives this item and column, so this removes exactly
        // that cell's edit.
        draft.remove(Draft.cellId(entry.id, column));
        persist();
    }

    /** Sets one cell to an absolute value, scoped to the item and to the worn slot when the stat varies. */
    public boolean cell(Entry entry, String column, double value) {
        // False when cellRule refuses the column for this stack, and then the draft is left
        // untouched.
        JsonObject rule = keepOwnId(cellRule(entry, column, value));
        if (rule == null) return false;
        draft.put(rule);
        persist();
        return true;
    }

    /**
     * Writes one rule per distinct stack for every given entry at once, counting only stacks that took.
     * Variant rows are skipped.
     */
    public int cells(List<Entry> entries, String column, double value) {
        List<JsonObject> made = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Entry entry : entries) {
            // Variant rows and repeated item ids are skipped, so each item gets at most one rule.
            if (entry.variant != 0 || !ids.add(entry.id)) continue;
            JsonObject rule = keepOwnId(cellRule(entry, column, value));
            if (rule != null) made.add(rule);
        }
        if (made.isEmpty()) return 0;
        draft.putAll(made);
        persist();
        return made.size();
    }

    /**
     * Sets an attribute with the given operation on every distinct stack, optionally under a named
     * modifier. With several stacks the modifier name is suffixed with each stack's slot.
     */
    public int added(List<Entry> entries, String attribute, double value, StatLine.Op operation, String modifier) {
        // A plain addition without a modifier name is just an absolute cell edit.
        if (operation == StatLine.Op.ADD && modifier.isBlank()) return cells(entries, attribute, value);
        // Percent operations are kept under the attribute's percent column.
        String column = operation == StatLine.Op.ADD ? attribute : Keys.percent(attribute);
        List<JsonObject> made = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Entry entry : entries) {
            if (entry.variant != 0 || !ids.add(entry.id)) continue;
            Entry live = entry.original != null ? entry.original : entry;
            // The slot comes from the unpreviewed entry's lines, with the worn slot as a hint.
            String slot = RuleMath.slotFor(live.after, attribute, "auto", live.wornSlot);
            // The suffix is added whenever more than one entry was passed, even if skipping leaves
            // one stack; slot a:b with modifier boost gives boost_a_b.
            String own = modifier.isBlank() ? null
                    : entries.size() > 1 ? modifier + "_" + slot.replace(':', '_') : modifier;
            // A slot outside Slots.REAL is written as "auto".
            made.add(Draft.attributeRule(Draft.cellId(entry.id, column), List.of(entry.id),
                    attribute, Slots.REAL.contains(slot) ? slot : "auto", "set_shown", value, null, operation, own));
        }
        if (made.isEmpty()) return 0;
        draft.putAll(made);
        persist();
        return made.size();
    }

    /** Keeps the modifier id a stat's own edit already uses, so changing its value swaps that one modifier in place. */
    private JsonObject keepOwnId(JsonObject rule) {
        // Rules without an object change, such as a list of changes, come back as they are.
        if (rule == null || !rule.has("change") || !rule.get("change").isJsonObject()) return rule;
        String id = rule.get("id").getAsString();
        // When several draft rules share the id, the last one with a modifier_id decides.
        for (JsonObject old : draft.rules()) {
            if (!old.has("id") || !id.equals(old.get("id").getAsString())) continue;
            if (!old.has("change") || !old.get("change").isJsonObject()) continue;
            JsonObject was = old.getAsJsonObject("change");
            if (was.has("modifier_id"))
                rule.getAsJsonObject("change").add("modifier_id", was.get("modifier_id"));
        }
        return rule;
    }

    /**
     * The percent op the stacks' own lines use for an attribute: MULTIPLY_BASE if any line has it, else
     * MULTIPLY_TOTAL if any line has that, else MULTIPLY_BASE.
     */
    private static StatLine.Op percentOp(List<Entry> entries, String attribute) {
        // Lines of the unpreviewed entries are scanned, so a preview cannot change which op is
        // chosen.
        boolean total = false;
        for (Entry entry : entries) {
            Entry live = entry.original != null ? entry.original : entry;
            for (var line : live.after) {
                if (!line.attribute().equals(attribute)) continue;
                if (line.op() == StatLine.Op.MULTIPLY_BASE) return StatLine.Op.MULTIPLY_BASE;
                if (line.op() == StatLine.Op.MULTIPLY_TOTAL) total = true;
            }
        }
        return total ? StatLine.Op.MULTIPLY_TOTAL : StatLine.Op.MULTIPLY_BASE;
    }

    /**
     * Column types are tried in this order: projectile, percent, mob, item field, then attribute;
     * null means the edit cannot be made.
     */
    private static JsonObject cellRule(Entry entry, String column, double value) {
        String id = Draft.cellId(entry.id, column);
        if (Projectiles.column(column)) {
            // A projectile column the stack cannot take gives a null edit, and so no rule.
            Guns.Edit edit = Projectiles.edit(entry, column, "set", value);
            if (edit == null) return null;
            return Draft.fieldRule(id, List.of(entry.id), edit.field(), edit.op(), edit.value());
        }
        if (column.endsWith("%")) {
            // Mobs have no percent columns to edit.
            if (entry.liveKinds.contains("mob")) return null;
            Entry live = entry.original != null ? entry.original : entry;
            // The trailing percent sign is dropped to get the attribute, so a:b% edits a:b.
            String attribute = column.substring(0, column.length() - 1);
            String slot = RuleMath.slotFor(live.after, attribute, "auto", live.wornSlot);
            return Draft.attributeRule(id, List.of(entry.id), attribute,
                    Slots.REAL.contains(slot) ? slot : "auto", "set_shown", value, null,
                    percentOp(List.of(entry), attribute), null);
        }
        // A mob column sets the mob's base value.
        if (entry.liveKinds.contains("mob")) return Draft.mobRule(id, List.of(entry.id), column, "set_base", value);
        if (FIELDS.containsKey(column)) return Draft.fieldRule(id, List.of(entry.id), FIELDS.get(column), "set", value);
        Entry live = entry.original != null ? entry.original : entry;
        // The stack's current value, only where it is known and the stack has no ruleless stats.
        Map<String, Double> was = live.ruleless.isEmpty() && live.stat(column).known()
                ? Map.of(entry.id, live.stat(column).value()) : null;
        // The stat edits the rendered item, so scope it to its own curio line when it has one.
        String curio = curioSlot(live, column);
        // A curio slot wins over the slot found from the stack's normal lines.
        String slot = curio != null ? curio : RuleMath.slotFor(live.after, column, "auto", live.wornSlot);
        // A curio slot is written as it is, while a non-real normal slot becomes "auto"; the old
        // value goes with it only when no curio slot is used.
        return Draft.attributeRule(id, List.of(entry.id), column,
                !Slots.REAL.contains(slot) && curio == null ? "auto" : slot, "set_shown", value, curio != null ? null : was);
    }

    /** Stages a bulk edit in the draft and says how it went; null when there was nothing to do. */
    public Said bulk(List<Entry> chosen, String column, String op, double value) {
        // A column that is not editable gives null, so the screen shows nothing.
        if (chosen.isEmpty() || !editable(column)) return null;

        // Several rows can carry one item; each item counts once, and variant rows are skipped.
        Set<String> ids = new LinkedHashSet<>();
        // Each stack's current value for the stat, where it is known and the stack has no ruleless stats.
        Map<String, Double> was = new LinkedHashMap<>();
        for (Entry entry : chosen) {
            // Variant rows are skipped, and each item id is counted and measured only the first
            // time.
            if (entry.variant == 0 && ids.add(entry.id)) {
                Entry live = entry.original != null ? entry.original : entry;
                if (live.ruleless.isEmpty() && live.stat(column).known())
                    was.put(entry.id, live.stat(column).value());
            }
        }
        // A selection made only of variant rows has nothing to edit.
        if (ids.isEmpty()) return null;
        List<String> items = List.copyOf(ids);
        String id = bulkId();
        // Mobs and items take different rules, so a selection mixing them is refused.
        boolean mobs = chosen.stream().allMatch(entry -> entry.liveKinds.contains("mob"));
        if (!mobs && chosen.stream().anyMatch(entry -> entry.liveKinds.contains("mob")))
            return new Said("edit.bulk.mixed");
        // Projectile columns are sent to ranged before the mob branch.
        if (Projectiles.column(column)) return ranged(chosen, column, op, value, id);
        if (mobs) {
            // Mobs have no fields or percent columns, and a base cannot be removed.
            if (op.equals("remove") || FIELDS.containsKey(column) || column.endsWith("%")) return null;
            // set maps to set_base, scale to scale_base, and any other op, such as add, to
            // offset_base.
            String mobOp = switch (op) { case "set" -> "set_base"; case "scale" -> "scale_base"; default -> "offset_base"; };
            draft.put(Draft.mobRule(id, items, column, mobOp, value));
            persist();
            return new Said("edit.bulk.done", items.size());
        }
        if (column.endsWith("%")) {
            if (op.equals("remove")) return null;
            String attribute = column.substring(0, column.length() - 1);
            // set maps to set_shown, scale to scale_shown, and any other op to add.
            String attributeOp = op.equals("set") ? "set_shown" : op.equals("scale") ? "scale_shown" : "add";
            draft.put(Draft.attributeRule(id, items, attribute, "auto", attributeOp, value, null,
                    percentOp(chosen, attribute), null));
        }
        else if (FIELDS.containsKey(column)) {
            // scale becomes multiply and add becomes offset; set and remove pass through as they
            // are.
            String fieldOp = switch (op) { case "scale" -> "multiply"; case "add" -> "offset"; default -> op; };
            // The stack size cannot be removed.
            if (FIELDS.get(column).equals("max_stack_size") && fieldOp.equals("remove")) return null;
            draft.put(Draft.fieldRule(id, items, FIELDS.get(column), fieldOp, value));
        }
        else {
            String attributeOp = switch (op) { case "set" -> "set_shown"; case "scale" -> "scale_shown"; default -> op; };
            // Scope to a curio slot only when every selected stack has one for the stat: the slot itself
            // when they share it, any curio slot otherwise.
            String slot = "auto";
            // Each row's curio slot for the column, variants included. Both on ring gives ring,
            // ring and necklace gives "curio", and any row without one keeps "auto".
            List<String> curios = chosen.stream().map(entry ->
                    curioSlot(entry.original != null ? entry.original : entry, column)).distinct().toList();
            if (!curios.contains(null)) slot = curios.size() == 1 ? curios.get(0) : "curio";
            // Old values go with shown ops only in "auto" scope, where they were measured.
            draft.put(Draft.attributeRule(id, items, column, slot, attributeOp, value,
                    attributeOp.endsWith("_shown") && slot.equals("auto") ? was : null));
        }
        persist();
        return new Said("edit.bulk.done", items.size());
    }

    /** A ranged or tool bulk edit: one field rule per distinct edit, naming the stacks it applies to. */
    private Said ranged(List<Entry> chosen, String column, String op, double value, String id) {
        // Stacks whose edits compare equal share one rule, so one grouping per distinct edit.
        Map<Guns.Edit, List<String>> groups = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (Entry entry : chosen) {
            // A remove skips every row, so it always ends in the cannot message.
            if (entry.variant != 0 || !seen.add(entry.id) || op.equals("remove")) continue;
            Guns.Edit edit = Projectiles.edit(entry, column, op, value);
            if (edit != null) groups.computeIfAbsent(edit, key -> new ArrayList<>()).add(entry.id);
        }
        // The message names tools, guns or ranged gear according to the column and the selection.
        if (groups.isEmpty()) return new Said(Tools.column(column) ? "edit.tool.cannot"
                : chosen.stream().anyMatch(Guns::is) ? "edit.gun.cannot" : "edit.ranged.cannot");
        List<JsonObject> made = new ArrayList<>();
        int count = 0;
        for (var group : groups.entrySet()) {
            Guns.Edit edit = group.getKey();
            // A single group keeps the bulk id; several get _1, _2 and so on, from the count made
            // so far.
            made.add(Draft.fieldRule(groups.size() == 1 ? id : id + "_" + (made.size() + 1),
                    group.getValue(), edit.field(), edit.op(), edit.value()));
            count += group.getValue().size();
        }
        draft.putAll(made);
        persist();
        return new Said("edit.bulk.done", count);
    }

    /** Parses and checks rule text edited directly, returning the rejection to show, or null. */
    public Said rule(String id, String text) {
        JsonObject next;
        // Bad JSON, or JSON that is not an object, is caught and its message is shown.
        try { next = JsonParser.parseString(text).getAsJsonObject(); }
        catch (RuntimeException broken) { return new Said("edit.rule.bad", broken.getMessage()); }
        // A rule without an id takes the id of the rule being edited.
        if (!next.has("id")) next.addProperty("id", id);
        // Check the rule alone, so an existing bad rule cannot block a good edit.
        Rules check = Rules.read(Map.of("editor.json", Draft.text(List.of(next))));
        List<Rules.Problem> errors = check.problems.stream().filter(Rules.Problem::error).toList();
        // The shape can pass and the rule still fail against the registries.
        List<Rules.Problem> registry = errors.isEmpty()
                ? RuleEngine.validate(Map.of("editor.json", Draft.text(List.of(next)))).stream()
                    .filter(Rules.Problem::error).toList()
                : errors;
        // Only the first error is shown.
        if (!registry.isEmpty()) return new Said("edit.rule.bad", registry.get(0).message());
        // An empty id adds the rule as new; otherwise it replaces the rule with that id.
        if (id.isEmpty()) draft.put(next);
        else draft.replace(id, next);
        persist();
        return null;
    }

    /** Whether any draft rule mentions a "placed" key. */
    public boolean worldChanging() {
        // The match is on the serialized rule text, so any "placed" string anywhere in the rule
        // counts, key or value.
        for (JsonObject rule : draft.rules()) if (rule.toString().contains("\"placed\"")) return true;
        return false;
    }

    /** Sends the draft to be saved, handing the server's translated verdict to {@code done}. */
    public void save(Consumer<String> done) {
        Map<String, String> files = new HashMap<>();
        String text = draft.fileText();
        // A draft without rules sends an empty editor.json.
        files.put("editor.json", draft.rules().isEmpty() ? "" : text);
        SyncClient.requestEdit(files, result -> {
            if (result.ok()) {
                // These steps run only when the server accepts, and loadedFrom is set to exactly
                // what was sent so the next open sees no change.
                draft.saved();
                loadedFrom = draft.rules().isEmpty() ? "" : text;
                persist();
                // Reload the catalog with the saved rules.
                catalog.invalidate();
                catalog.ensure();
            }
            // The verdict is translated whether the save succeeded or not.
            done.accept(Component
                    .translatable("gear_balancer.sync.result." + result.key(), result.args().toArray()).getString());
        });
    }

    /** The files an import can pick from. */
    public static List<Path> importable() {
        // Each folder is searched at most four levels deep for .json and .toml files, sorted
        // within that folder.
        List<Path> out = new ArrayList<>();
        Path game = Common.config().getParent();
        for (Path folder : List.of(game.resolve("attributesetter"), Common.data().resolve("import"))) {
            if (!Files.isDirectory(folder)) continue;
            try (var walk = Files.walk(folder, 4)) {
                walk.filter(path -> path.toString().endsWith(".json") || path.toString().endsWith(".toml"))
                        .sorted().forEach(out::add);
            } catch (IOException broken) {
                // A folder that cannot be listed is logged and skipped, while the other folders
                // are still searched.
                Common.LOGGER.warn("Could not list {}", folder, broken);
            }
        }
        // PropertyModifier's config sits directly in the config folder.
        Path property = game.resolve("propertymodifier-common.toml");
        // This file is added last, after the folder contents.
        if (Files.exists(property)) out.add(property);
        return out;
    }

    /** Stages the picked files as rules and reports what made it in. Null when nothing was found. */
    public Imported importFiles(List<Path> files) {
        List<JsonObject> found = new ArrayList<>();
        List<String> skipped = new ArrayList<>(), renamed = new ArrayList<>();
        for (Path file : files) {
            String text = Common.read(file);
            // .toml files are read as PropertyModifier config, and everything else as
            // AttributeSetter JSON.
            Exchange.Result result = file.toString().endsWith(".toml")
                    ? Exchange.propertyModifier(text)
                    : Exchange.attributeSetter(file.getFileName().toString(), text);
            for (JsonObject rule : result.rules()) {
                JsonObject kept = knownOnly(rule, file.getFileName().toString(), skipped);
                if (kept != null) found.add(kept);
            }
            // Skipped and renamed lines are prefixed with their file name for the report.
            for (String line : result.skipped()) skipped.add(file.getFileName() + ": " + line);
            for (String line : result.renamed()) renamed.add(file.getFileName() + ": " + line);
        }
        // Null only when nothing was found and nothing was skipped; an import that only skipped
        // still reports.
        if (found.isEmpty() && skipped.isEmpty()) return null;
        // Each imported rule first drops any draft rule with the same id, so importing again
        // overwrites instead of duplicating.
        draft.act(list -> {
            for (JsonObject rule : found) {
                list.removeIf(each -> each.has("id")
                        && each.get("id").getAsString().equals(rule.get("id").getAsString()));
                list.add(rule);
            }
        });
        persist();
        // The file count is every file picked, including those that gave no rules.
        return new Imported(found.size(), files.size(), skipped, renamed);
    }

    /** Drops a rule's lines that name an attribute no registry holds, noting each as skipped; null when none remain. */
    private static JsonObject knownOnly(JsonObject rule, String file, List<String> skipped) {
        JsonElement change = rule.get("change");
        List<JsonElement> all = new ArrayList<>();
        // A change may be one object or an array; both are flattened into one list of lines.
        if (change.isJsonArray()) change.getAsJsonArray().forEach(all::add); else all.add(change);
        JsonArray keep = new JsonArray();
        for (var each : all) {
            JsonObject one = each.getAsJsonObject();
            String attribute = one.has("attribute") ? one.get("attribute").getAsString() : null;
            // Only lines that name an attribute are checked; lines without one are kept.
            if (attribute != null && RuleEngine.holder(attribute) == null) {
                skipped.add(file + ": " + rule.get("id").getAsString() + ": no attribute \"" + attribute + "\", left out");
                continue;
            }
            keep.add(one);
        }
        if (keep.isEmpty()) return null;
        // A single surviving line is stored as a bare object rather than a one-element array.
        rule.add("change", keep.size() == 1 ? keep.get(0) : keep);
        return rule;
    }

    /** What an import staged, for the screen that reports it. */
    public record Imported(int rules, int files, List<String> skipped, List<String> renamed) {}

    /** Writes the import report beside the other data files. */
    public void report(List<String> lines) {
        // Lines are joined with the platform line separator, with one more at the end.
        Common.write(Common.data().resolve("import-report.txt"), String.join(System.lineSeparator(), lines) + System.lineSeparator());
    }

    /** Writes the changed stats as markdown to {@code exports/patch-notes.md} in the data folder. */
    public boolean exportMarkdown(String title, Function<String, String> names) {
        // Values are rounded to two decimals before formatting, so 1.23456 becomes 123.456, then
        // 123, then 1.23.
        String text = Exchange.markdown(title, rows(catalog.entries()), names,
                value -> Csv.number(Math.round(value * 100) / 100.0));
        return Common.write(Common.data().resolve("exports").resolve("patch-notes.md"), text);
    }

    /** Writes the whole previewed catalog as AttributeSetter overrides, returning how many files were written. */
    public int exportAttributeSetter() {
        // Exports all(), so stacks changed only by ruleless stats are included too.
        List<Exchange.AsFile> files = Exchange.attributeSetterExport(all(), "gear_balancer");
        Path folder = Common.data().resolve("exports").resolve("attributesetter");
        for (Exchange.AsFile file : files) Common.write(folder.resolve(file.name()), file.text());
        return files.size();
    }

    /** The stacks whose preview failed, so each is warned about once. */
    private static final Once BROKEN = new Once();
}
