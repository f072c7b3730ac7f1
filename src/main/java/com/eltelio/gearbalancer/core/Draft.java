/*
 * Keeps an editable list of JSON rule objects next to the canonical text of the last saved config,
 * and records edits on undo and redo stacks of compact JSON snapshots. load parses the saved text
 * and, when a stored editor state names the same base, restores that state's rules and history;
 * state() writes the state that load reads back. Each edit runs through act, which works on deep
 * copies and records history only when the pretty text really changes. revision goes up whenever
 * the rules are set and on saved(), so callers can tell when to refresh. Static builders make rule
 * objects keyed by id, which put then replaces in place or appends.
 */
package com.eltelio.gearbalancer.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** An editable copy of the config that can undo and redo its own changes. */
public final class Draft {
    public static final String FILE = "editor.json";
    /**
     * act trims the undo stack to this many snapshots, dropping the oldest first.
     */
    public static final int MOST_UNDO = 200;
    /**
     * state() writes only this many of the newest entries from each stack, so a reloaded draft has
     * a shorter history than the live one.
     */
    public static final int KEPT_UNDO = 20;

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Gson FLAT = new GsonBuilder().disableHtmlEscaping().create();
    private List<JsonObject> rules = new ArrayList<>();
    /**
     * Starting from the text of an empty list makes changed() false on a fresh draft.
     */
    private String saved = text(List.of());
    private String current = saved;
    /**
     * Holds the parse error for the saved text, or null when it parsed.
     */
    private String broken;
    /**
     * Both stacks hold rule arrays as compact JSON, with the newest snapshot at the tail.
     */
    private final Deque<String> undo = new ArrayDeque<>();
    private final Deque<String> redo = new ArrayDeque<>();
    private int revision;

    /**
     * Current and saved text both go through this printer, so equal rule lists give equal strings
     * and changed() can compare text.
     */
    public static String text(List<JsonObject> rules) {
        JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        root.add("rules", array(rules));
        return PRETTY.toJson(root);
    }

    /**
     * JSON elements are added as they are; any other value is added as its toString string.
     */
    private static JsonArray array(Iterable<?> values) {
        JsonArray out = new JsonArray();
        for (Object value : values) {
            if (value instanceof JsonElement element) {
                out.add(element);
            } else {
                out.add(value.toString());
            }
        }
        return out;
    }

    /**
     * Keeps the tail of the deque, for example 25 entries become subList(5, 25), the 20 newest.
     */
    private static JsonArray last(Deque<String> values) {
        List<String> all = new ArrayList<>(values);
        return array(all.subList(Math.max(0, all.size() - KEPT_UNDO), all.size()));
    }

    /**
     * Accepts either a bare array or an object with a rules array; blank text, an object without
     * rules, and non-object entries all give nothing, while malformed JSON or a primitive root
     * throws.
     */
    private static List<JsonObject> parse(String text) {
        List<JsonObject> out = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return out;
        }
        JsonElement root = JsonParser.parseString(text);
        JsonArray list = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("rules");
        if (list != null) {
            for (JsonElement rule : list) {
                if (rule.isJsonObject()) {
                    out.add(rule.getAsJsonObject());
                }
            }
        }
        return out;
    }

    private void set(List<JsonObject> next) {
        set(next, text(next));
    }

    /**
     * Lets act reuse the text it has already built instead of printing the list again.
     */
    private void set(List<JsonObject> next, String nextText) {
        rules = next;
        current = nextText;
        revision++;
    }

    /**
     * The saved text is rebuilt through text(), so later comparisons run against the canonical
     * form rather than the raw file text.
     */
    public void load(String savedText, String draftText) {
        broken = null;
        List<JsonObject> loaded;
        try {
            loaded = parse(savedText);
        } catch (RuntimeException error) {
            broken = error.getMessage();
            loaded = new ArrayList<>();
        }
        saved = text(loaded);
        undo.clear();
        redo.clear();
        // A draft is only read when the saved text parsed; otherwise the rules stay empty and
        // broken keeps the error.
        if (broken == null && draftText != null && !draftText.isBlank()) {
            try {
                JsonObject state = JsonParser.parseString(draftText).getAsJsonObject();
                // A draft built on a different base is ignored, and the rules fall back to the
                // saved ones.
                if (state.has("base") && state.get("base").getAsString().equals(saved)) {
                    loaded = parse(state.get("rules").toString());
                    for (JsonElement each : state.getAsJsonArray("undo")) {
                        undo.addLast(each.getAsString());
                    }
                    for (JsonElement each : state.getAsJsonArray("redo")) {
                        redo.addLast(each.getAsString());
                    }
                }
            } catch (RuntimeException stale) {
                undo.clear();
                redo.clear();
            }
        }
        set(loaded);
    }

    /**
     * Produces the draftText that load expects, with the saved text as base so a changed file
     * throws the draft away.
     */
    public String state() {
        JsonObject state = new JsonObject();
        state.addProperty("base", saved);
        state.add("rules", array(rules));
        state.add("undo", last(undo));
        state.add("redo", last(redo));
        return FLAT.toJson(state);
    }

    public String broken() { return broken; }

    public String fileText() { return current; }

    public boolean changed() { return !current.equals(saved); }

    public int revision() { return revision; }

    /**
     * The list cannot be modified, but the rule objects in it are the same ones the draft holds.
     */
    public List<JsonObject> rules() { return List.copyOf(rules); }

    public boolean canUndo() { return !undo.isEmpty(); }

    public boolean canRedo() { return !redo.isEmpty(); }

    /**
     * The change gets deep copies, so it cannot touch the current rules or history. A change that
     * leaves the text the same adds no history and leaves revision unchanged. A real change clears
     * redo.
     */
    public void act(Consumer<List<JsonObject>> change) {
        List<JsonObject> next = new ArrayList<>();
        for (JsonObject rule : rules) {
            next.add(rule.deepCopy());
        }
        change.accept(next);
        String nextText = text(next);
        if (nextText.equals(current)) {
            return;
        }
        // The snapshot holds the rules from before the change, which undo parses back.
        undo.addLast(FLAT.toJson(array(rules)));
        while (undo.size() > MOST_UNDO) {
            undo.removeFirst();
        }
        redo.clear();
        set(next, nextText);
    }

    /**
     * Moves the current rules onto redo and restores the newest undo snapshot; redo mirrors this
     * the other way.
     */
    public boolean undo() {
        if (undo.isEmpty()) {
            return false;
        }
        redo.addLast(FLAT.toJson(array(rules)));
        set(parse(undo.removeLast()));
        return true;
    }

    public boolean redo() {
        if (redo.isEmpty()) {
            return false;
        }
        undo.addLast(FLAT.toJson(array(rules)));
        set(parse(redo.removeLast()));
        return true;
    }

    /**
     * Running through act makes discarding undoable, and it does nothing when the draft already
     * matches the saved rules.
     */
    public void discard() {
        act(list -> {
            list.clear();
            list.addAll(parse(saved));
        });
    }

    /**
     * Marks the current text as written; history is dropped and revision still goes up even though
     * the rules stay the same.
     */
    public void saved() {
        saved = current;
        broken = null;
        undo.clear();
        redo.clear();
        revision++;
    }

    // ---- drafting ----

    public static String cellId(String item, String key) {
        // For example, cellId("a", "b") gives "a|b".
        return item + "|" + key;
    }

    /**
     * Builds {"id": id, "select": {by: [picks]}, "change": change}.
     */
    private static JsonObject rule(String id, String by, List<String> picks, JsonObject change) {
        JsonObject rule = new JsonObject();
        rule.addProperty("id", id);
        JsonObject select = new JsonObject();
        select.add(by, array(picks));
        rule.add("select", select);
        rule.add("change", change);
        return rule;
    }

    private static String id(JsonObject rule) {
        JsonElement id = rule.get("id");
        return id == null ? null : id.getAsString();
    }

    /**
     * Replaces the first rule whose id matches, or appends. Rules with no id never match.
     */
    private static void put(List<JsonObject> list, String id, JsonObject rule) {
        for (int index = 0; index < list.size(); index++) {
            if (id.equals(id(list.get(index)))) {
                list.set(index, rule);
                return;
            }
        }
        list.add(rule);
    }

    public static JsonObject attributeRule(String id, List<String> items, String attribute, String slot,
            String op, double value, Map<String, Double> was) {
        return attributeRule(id, items, attribute, slot, op, value, was, null, null);
    }

    /**
     * Null or "auto" slots, the ADD operation, blank modifiers, and values for "remove" are all
     * left out. The "was" values are stored under "was" only when there are any.
     */
    public static JsonObject attributeRule(String id, List<String> items, String attribute, String slot,
            String op, double value, Map<String, Double> was, StatLine.Op operation, String modifier) {
        JsonObject change = new JsonObject();
        change.addProperty("attribute", attribute);
        if (slot != null && !slot.equals("auto")) {
            change.addProperty("slot", slot);
        }
        change.addProperty("op", op);
        if (operation != null && operation != StatLine.Op.ADD) {
            change.addProperty("operation", Rules.operationName(operation));
        }
        if (modifier != null && !modifier.isBlank()) {
            change.addProperty("modifier_id", modifier);
        }
        if (!op.equals("remove")) {
            change.addProperty("value", value);
        }

        JsonObject rule = rule(id, "items", items, change);
        if (was != null && !was.isEmpty()) {
            JsonObject before = new JsonObject();
            was.forEach(before::addProperty);
            rule.add("was", before);
        }
        return rule;
    }

    public static JsonObject mobRule(String id, List<String> entities, String attribute, String op, double value) {
        JsonObject change = new JsonObject();
        change.addProperty("attribute", attribute);
        change.addProperty("op", op);
        change.addProperty("value", value);
        return rule(id, "entity", entities, change);
    }

    /**
     * The two boolean fields store value > 0.5, so 1.0 becomes true and 0.5 becomes false.
     */
    public static JsonObject fieldRule(String id, List<String> items, String field, String op, double value) {
        JsonObject change = new JsonObject();
        change.addProperty("field", field);
        change.addProperty("op", op);
        if (!op.equals("remove")) {
            if (field.equals("fire_resistant") || field.equals("food.always_edible")) {
                change.addProperty("value", value > 0.5);
            } else {
                change.addProperty("value", value);
            }
        }
        return rule(id, "items", items, change);
    }

    /**
     * Uses the rule's own id to choose which entry to replace.
     */
    public void put(JsonObject rule) {
        act(list -> put(list, rule.get("id").getAsString(), rule));
    }

    public void putAll(List<JsonObject> rules) {
        act(list -> {
            for (JsonObject rule : rules) {
                put(list, rule.get("id").getAsString(), rule);
            }
        });
    }

    /**
     * Removes every rule with this id, not only the first.
     */
    public void remove(String id) {
        act(list -> list.removeIf(rule -> id.equals(id(rule))));
    }

    /**
     * Looks the rule up by the given id, so a rule carrying a new id takes the old one's place in
     * the list.
     */
    public void replace(String id, JsonObject rule) {
        act(list -> put(list, id, rule));
    }
}
