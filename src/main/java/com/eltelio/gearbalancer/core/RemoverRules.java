/*
 * Reads item-removal config from JSON text and answers whether an item id is removed. blacklist
 * adds plain ids and #tags to one shared list rule. rules keeps each rule object that removes and
 * has no condition keys, and test asks the list first, then each kept rule in order. Both loaders
 * add to existing state, so they can be called for several files. tags gathers every tag name the
 * list and kept rules mention, without its #, so a caller can resolve them and supply the tagged
 * predicate test needs. Invalid regex patterns are collected in problems.
 */
package com.eltelio.gearbalancer.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Item-removal config: a blacklist file
 * ({@code {"blacklistedItems": [ids and #tags]}}) and rule lists.
 * Only rules that remove without any condition are kept.
 */
public final class RemoverRules {

    /**
     * The blacklist, held as one Rule that only ever gets ids and tags.
     */
    private final Rule list = new Rule();
    private final List<Rule> rules = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<String> problems = new ArrayList<>();

    /**
     * Keys that make a rule depend on context; a rule with any of them present is skipped.
     */
    private static final List<String> CONDITIONS = List.of(
            "dimensions", "entities", "nbt", "enchantments", "registry", "tagType");

    public void blacklist(String text) {
        if (text == null || text.isBlank()) return;
        // A root that is not an object adds nothing.
        if (!(JsonParser.parseString(text) instanceof JsonObject root)) return;

        for (var item : strings(root.get("blacklistedItems"))) list.select(item);
        tags.addAll(list.tags);
    }

    public void rules(String text) {
        if (text == null || text.isBlank()) return;
        var json = JsonParser.parseString(text);
        var candidates = new ArrayList<JsonElement>();
        // Either an array of rule objects or a single object is accepted; other roots yield no
        // candidates.
        if (json instanceof JsonArray array) array.forEach(candidates::add);
        else if (json instanceof JsonObject obj) candidates.add(obj);

        for (var c : candidates) {
            if (!(c instanceof JsonObject o) || !removes(o)) continue;
            // Rules with conditions can't be judged here; skip them.
            if (CONDITIONS.stream().anyMatch(k -> present(o.get(k)))) continue;
            var rule = Rule.of(o, problems);
            rules.add(rule);
            rule.collect(tags);
        }
    }

    /** Every tag the blacklist and the kept rules refer to. */
    public Set<String> tags() { return tags; }

    public List<String> problems() { return problems; }

    public boolean test(String id, Predicate<String> tagged) {
        if (list.matches(id, tagged)) return true;
        for (var rule : rules) if (rule.matches(id, tagged)) return true;
        return false;
    }

    private static boolean removes(JsonObject rule) {
        // "actions" takes precedence over "action". A missing or null action counts as removing;
        // otherwise some string must equal "remove", ignoring case.
        var actions = rule.has("actions") ? rule.get("actions") : rule.get("action");
        if (actions == null || actions.isJsonNull()) return true;
        return strings(actions).stream().anyMatch(s -> s.equalsIgnoreCase("remove"));
    }

    private static boolean present(JsonElement json) {
        if (json == null || json.isJsonNull()) return false;
        if (json instanceof JsonArray a) return !a.isEmpty();
        // An empty string counts as absent, like an empty array, so such a rule is still kept.
        if (json.isJsonPrimitive()) return !json.getAsString().isEmpty();
        return true;
    }

    /**
     * Accepts a single primitive or an array; non-primitive array elements are skipped, and
     * objects give an empty list.
     */
    private static List<String> strings(JsonElement json) {
        var out = new ArrayList<String>();
        if (json == null || json.isJsonNull()) return out;
        if (json instanceof JsonArray array) {
            for (var e : array) if (e.isJsonPrimitive()) out.add(e.getAsString());
        } else if (json.isJsonPrimitive()) {
            out.add(json.getAsString());
        }
        return out;
    }

    /** One removal rule: ids, tags, patterns, source mods — and a negated sub-rule. */
    private static final class Rule {
        final Set<String> ids = new HashSet<>();
        final Set<String> tags = new LinkedHashSet<>();
        final List<Pattern> patterns = new ArrayList<>();
        final Set<String> mods = new HashSet<>();
        Rule not;

        static Rule of(JsonObject o, List<String> problems) {
            var r = new Rule();
            for (var s : RemoverRules.strings(o.get("items"))) r.select(s);
            for (var s : RemoverRules.strings(o.get("blocks"))) r.select(s);
            // A leading # is stripped, so "#example:ores" and "example:ores" name the same tag.
            for (var s : RemoverRules.strings(o.get("tags"))) r.tags.add(s.startsWith("#") ? s.substring(1) : s);
            for (var s : RemoverRules.strings(o.get("pattern"))) r.pattern(s, problems);
            for (var s : RemoverRules.strings(o.get("patterns"))) r.pattern(s, problems);
            // Mod names are compared with the id's part before its first colon.
            r.mods.addAll(RemoverRules.strings(o.get("mod")));
            // The not rule is parsed by the same method, so nots can nest.
            if (o.get("not") instanceof JsonObject n) r.not = of(n, problems);
            return r;
        }

        void select(String s) {
            if (s.startsWith("#")) tags.add(s.substring(1));
            else ids.add(s);
        }

        void pattern(String s, List<String> problems) {
            String body = s.length() > 1 && s.startsWith("/") && s.endsWith("/")
                    ? s.substring(1, s.length() - 1) : s;
            try {
                patterns.add(Pattern.compile(body));
            } catch (PatternSyntaxException e) {
                // A bad pattern is skipped, and the rule keeps its other parts.
                problems.add("bad pattern \"" + s + "\" skipped: " + e.getDescription());
            }
        }

        void collect(Set<String> into) {
            into.addAll(tags);
            if (not != null) not.collect(into);
        }

        boolean matches(String id, Predicate<String> tagged) {
            // The not sub-rule vetoes first. The mods then act as a gate: an id without a colon or
            // from another mod fails. A rule with mods but no ids, tags or patterns matches every
            // id of those mods, so with mods {a}, "a:sword" matches and "b:sword" does not.
            if (not != null && not.matches(id, tagged)) return false;
            boolean any = !ids.isEmpty() || !tags.isEmpty() || !patterns.isEmpty();
            if (!mods.isEmpty()) {
                int colon = id.indexOf(':');
                if (colon < 0 || !mods.contains(id.substring(0, colon))) return false;
                if (!any) return true;
            }
            if (ids.contains(id)) return true;
            // Patterns must match the whole id, not just part of it. A rule with nothing set
            // matches nothing.
            for (var t : tags) if (tagged.test(t)) return true;
            for (var p : patterns) if (p.matcher(id).matches()) return true;
            return false;
        }
    }
}
