/*
 * Reads JSON rule texts into Rule records, each holding a Select that decides what a rule matches
 * and a list of Changes it applies, and collects every fault as a Problem instead of throwing.
 * read passes each file to readFile, which streams the top-level object with a JsonReader and
 * keeps each rule element with its start line until the whole object is read. Only then does
 * rule() check the rule, taking its select from Selects.read and checking each change with
 * change(). After all files are read, the rules are sorted by order() and the copy and inject
 * links are checked for a loop. Select also holds the matching logic for items, stacks, mobs,
 * blocks and recipes that callers run against the Facts records.
 */
package com.eltelio.gearbalancer.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads rule files: each file is one object with a "rules" list, and each rule has a "select" and a "change".
 */
public final class Rules {

    /**
     * File format this reader understands.
     */
    public static final int FORMAT = 1;

    /**
     * Ops an item attribute change accepts.
     */
    public static final List<String> ATTRIBUTE_OPS = List.of("set_shown", "set_raw", "add", "multiply_base", "multiply_total", "scale_shown", "remove", "depends_on", "convert");

    /**
     * Field names a change's "field" may hold; the dotted names are parts of the food field, and
     * FIELD_OPS maps each name to the ops it accepts.
     */
    public static final String MAX_DAMAGE = "max_damage";
    public static final String MAX_STACK_SIZE = "max_stack_size";
    public static final String FIRE_RESISTANT = "fire_resistant";
    public static final String FOOD = "food";
    public static final String NUTRITION = "food.nutrition";
    public static final String SATURATION = "food.saturation";
    public static final String EAT_SECONDS = "food.eat_seconds";
    public static final String ALWAYS_EDIBLE = "food.always_edible";
    public static final String EFFECT = "food.effect";
    public static final String LEFTOVER = "food.leftover";
    public static final String TOOLTIP = "tooltip";
    public static final String REMOVAL = "removal";
    public static final String LIMIT = "limit";

    /**
     * Shared op list for numeric fields; ops() also falls back to it for any mob field not in
     * MOB_FIELDS.
     */
    private static final List<String> NUMBER = List.of("set", "multiply", "offset");

    /**
     * Must stay below NUMBER: fieldOps() reads NUMBER, which is not a compile-time constant, so
     * declaring this first would store null lists for the numeric fields.
     */
    public static final Map<String, List<String>> FIELD_OPS = fieldOps();

    /**
     * Reuses FIELD_RESISTANT's string, so the kind "fire_resistant" and the field of that name are
     * the same text.
     */
    public static final List<String> KINDS = List.of("melee", "tool", "armor", "ranged", "gun", "food", "potion", "dyeable", FIRE_RESISTANT, "shield", "animal_armor");

    /**
     * Taken from FIELD_OPS, so it keeps that map's insertion order; this is the list shown after
     * "Known:" for an unknown field.
     */
    public static final List<String> FIELDS = List.copyOf(FIELD_OPS.keySet());

    /**
     * Ops a mob attribute change accepts.
     */
    public static final List<String> MOB_OPS = List.of("set_base", "scale_base", "offset_base", "add", "multiply_base", "multiply_total", "copy", "inject");

    /**
     * Not a key of FIELD_OPS, so change() admits it by name and limits it to mob selects; ops()
     * then gives it NUMBER because MOB_FIELDS lacks it.
     */
    public static final String EXPLOSION = "explosion_power";

    public static final List<String> CATEGORIES = List.of("monster", "creature", "ambient", "axolotls", "underground_water_creature", "water_creature", "water_ambient", "misc");

    /**
     * Keys of BLOCK_FIELDS; a block select may change only these, and no other select may.
     */
    public static final String HARDNESS = "hardness";
    public static final String BLAST = "blast_resistance";
    public static final String MINING = "mining_speed";
    public static final String PLACED = "placed";

    /**
     * Fields of a recipe rule.
     */
    public static final String RECIPE = "recipe";
    public static final String INGREDIENT = "ingredient";
    public static final String RESULT = "result";

    /**
     * The mob properties that mob matching reads.
     */
    public record MobFacts(String id, String mod, Set<String> tags, String category, boolean hostile) {
    }

    /**
     * The recipe properties that recipe matching reads.
     * @param id the recipe id
     * @param type its recipe type
     * @param result the item it makes
     * @param ingredients what its ingredients may be
     */
    public record RecipeFacts(String id, String type, String result, Set<String> ingredients) {
    }

    /**
     * Fields and their ops for block, recipe and mob rules.
     */
    public static final Map<String, List<String>> BLOCK_FIELDS = Map.of(HARDNESS, List.of("set", "multiply", "offset"), BLAST, List.of("set", "multiply", "offset"), MINING, List.of("set", "multiply"), PLACED, List.of("replace", "remove"));
    /**
     * Recipe fields: "recipe" can only be removed, while ingredient and result can only be
     * replaced.
     */
    public static final Map<String, List<String>> RECIPE_FIELDS = Map.of(RECIPE, List.of("remove"), INGREDIENT, List.of("replace"), RESULT, List.of("replace"));
    /**
     * Any mob field not listed here, such as explosion_power, gets NUMBER from ops(), so it
     * accepts set, multiply and offset.
     */
    private static final Map<String, List<String>> MOB_FIELDS = Map.of(REMOVAL, List.of("remove"), LIMIT, List.of("set"));

    /**
     * Attribute modifier operation names, in the order of {@link StatLine.Op}.
     */
    public static final List<String> OPERATIONS = List.of("add_value", "add_multiplied_base", "add_multiplied_total");

    /**
     * Ops allowed with an "operation" or a "modifier_id".
     */
    private static final List<String> OPERATION_OPS = List.of("set_shown", "scale_shown", "add");
    /**
     * Ops that accept a "modifier_id".
     */
    private static final List<String> MODIFIER_OPS = List.of("set_shown", "scale_shown", "add", "set_raw", "multiply_base", "multiply_total", "remove");
    /**
     * A lowercase namespace, a colon, then a path in which "/" is also allowed;
     * "minecraft:speed_boost" matches, while "Minecraft:speed" and "a/b:c" do not.
     */
    private static final Pattern MODIFIER_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");

    /**
     * JSON key that holds a change's target, chosen by op; it wins over FIELD_TARGETS, so a copy
     * change reads "from" whatever its field.
     */
    private static final Map<String, String> OP_TARGETS = Map.of("depends_on", "from", "copy", "from", "inject", "from", "convert", "to");
    /**
     * Target key chosen by field when the op has none here; any other case reads "item".
     */
    private static final Map<String, String> FIELD_TARGETS = Map.of("ingredient", "from", "food.effect", "effect", "placed", "block", "limit", "group");
    /**
     * Key holding a change's text by field; other fields read "text", and copy and inject read
     * "source" instead.
     */
    private static final Map<String, String> FIELD_WORDS = Map.of("ingredient", "to", "limit", "message");
    /**
     * Key named in the "needs" message when a depends_on, copy, inject or convert change has no target.
     */
    private static final Map<String, String> OP_NEEDS = Map.of("depends_on", "from", "copy", "from", "inject", "from", "convert", "to");

    /**
     * Finds the first "line N" in a reader description or a Gson message; lineOf turns a missing
     * match into 0.
     */
    private static final Pattern LINE = Pattern.compile("line (\\d+)");

    /**
     * The item properties that item matching reads.
     */
    public record Facts(String id, String mod, Set<String> tags, Set<String> kinds, Set<String> components) {
        /**
         * Leaves kinds and components empty, so a select that filters on kinds or components never
         * matches facts built this way.
         */
        public Facts(String id, String mod, Set<String> tags) {
            this(id, mod, tags, Set.of(), Set.of());
        }
    }

    /**
     * An empty set or a null regex, enchanted, hostile or except puts no limit on matching. Which
     * of its sets are filled decides whether it is an item, mob, block or recipe select. The set
     * fields must not be null, since equals, hashCode and the tests call them directly.
     */
    public record Select(Set<String> items, Set<String> mods, Set<String> tags, Pattern regex, Set<String> kinds, Set<String> components, Boolean enchanted, Set<String> stackComponents, Select except, Set<String> entities, Set<String> categories, Boolean hostile, Set<String> blocks, Set<String> recipes, Set<String> recipeTypes, Set<String> results, Set<String> ingredients) {

        /**
         * Pattern has no value equality, so regexes are compared by flags and source through
         * samePattern; two selects read from the same JSON are then equal.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Select that && items.equals(that.items) && mods.equals(that.mods) && tags.equals(that.tags) && samePattern(regex, that.regex) && kinds.equals(that.kinds) && components.equals(that.components) && Objects.equals(enchanted, that.enchanted) && stackComponents.equals(that.stackComponents) && Objects.equals(except, that.except) && entities.equals(that.entities) && categories.equals(that.categories) && Objects.equals(hostile, that.hostile) && blocks.equals(that.blocks) && recipes.equals(that.recipes) && recipeTypes.equals(that.recipeTypes) && results.equals(that.results) && ingredients.equals(that.ingredients);
        }

        @Override
        public int hashCode() {
            // Hashes the regex through patternKey, matching how equals compares it.
            return Objects.hash(items, mods, tags, patternKey(regex), kinds, components, enchanted, stackComponents, except, entities, categories, hostile, blocks, recipes, recipeTypes, results, ingredients);
        }

        /**
         * Any listed block id, "*" included, makes this a block select.
         */
        public boolean block() {
            return !blocks.isEmpty();
        }

        public boolean recipe() {
            return !recipes.isEmpty() || !recipeTypes.isEmpty() || !results.isEmpty() || !ingredients.isEmpty();
        }

        /**
         * Each filled constraint must hold, and inside one set any member is enough; "*" in blocks
         * accepts every id. The except is itself tested with testBlock, which returns false unless
         * the except lists blocks of its own. So blocks ["*"] with an except of blocks ["*"] and
         * mods ["x"] matches every block outside mod x, while an except with only mods excludes
         * nothing.
         */
        public boolean testBlock(String id, String mod, Set<String> blockTags) {
            if (!block()) {
                return false;
            }
            if (!blocks.contains("*") && !blocks.contains(id)) {
                return false;
            }
            if (!mods.isEmpty() && !mods.contains(mod)) {
                return false;
            }
            if (!tags.isEmpty() && !shares(tags, blockTags)) {
                return false;
            }
            if (regex != null && !regex.matcher(id).matches()) {
                return false;
            }
            return except == null || !except.testBlock(id, mod, blockTags);
        }

        /**
         * Recipe matching; mods are read from the namespace of the recipe id.
         */
        public boolean testRecipe(RecipeFacts facts) {
            // A select needs at least one recipe constraint; each filled one must hold, and "*" in
            // recipes accepts any id.
            if (!recipe()) {
                return false;
            }
            if (!recipes.isEmpty() && !recipes.contains("*") && !recipes.contains(facts.id())) {
                return false;
            }
            if (!recipeTypes.isEmpty() && !recipeTypes.contains(facts.type())) {
                return false;
            }
            if (!results.isEmpty() && !results.contains(facts.result())) {
                return false;
            }
            // Matches when the recipe accepts any one of the listed ingredients, not all of them.
            if (!ingredients.isEmpty() && !shares(ingredients, facts.ingredients())) {
                return false;
            }
            // The facts carry no mod, so mods are checked against the namespace of the recipe id
            // by fromMod.
            if (!mods.isEmpty() && !fromMod(facts.id())) {
                return false;
            }
            if (regex != null && !regex.matcher(facts.id()).matches()) {
                return false;
            }
            // As with blocks, an except excludes a recipe only if it has a recipe constraint of
            // its own, because testRecipe returns false otherwise.
            return except == null || !except.testRecipe(facts);
        }

        /**
         * hostile counts once set to either true or false, so hostile:false alone still makes a
         * mob select.
         */
        public boolean mob() {
            return !entities.isEmpty() || !categories.isEmpty() || hostile != null;
        }

        /**
         * Mob matching; a select with only mods, tags or regex also matches mobs.
         */
        public boolean testMob(MobFacts facts) {
            // A select with only mods, tags or regex has mob() false, so test() also accepts it
            // for items; the same select can match both items and mobs.
            if (!mob() && mods.isEmpty() && tags.isEmpty() && regex == null) {
                return false;
            }
            if (!entities.isEmpty() && !entities.contains("*") && !entities.contains(facts.id())) {
                return false;
            }
            if (!mods.isEmpty() && !mods.contains(facts.mod())) {
                return false;
            }
            if (!tags.isEmpty() && !shares(tags, facts.tags())) {
                return false;
            }
            if (regex != null && !regex.matcher(facts.id()).matches()) {
                return false;
            }
            if (!categories.isEmpty() && !categories.contains(facts.category())) {
                return false;
            }
            // A null hostile accepts both hostile and non-hostile mobs; a set value must equal the
            // mob's flag.
            if (hostile != null && hostile != facts.hostile()) {
                return false;
            }
            // An except limited only by items, kinds or components fails the first check in
            // testMob and so never excludes a mob.
            return except == null || !except.testMob(facts);
        }

        /**
         * True when nothing at all limits the select; rule() rejects such a select, so a rule can
         * never match everything by leaving "select" blank.
         */
        public boolean empty() {
            return items.isEmpty() && mods.isEmpty() && tags.isEmpty() && regex == null && kinds.isEmpty() && components.isEmpty() && enchanted == null && stackComponents.isEmpty() && !mob() && !block() && !recipe();
        }

        public boolean test(Facts facts) {
            // Item matching runs only for selects with no mob, block or recipe part.
            if (empty() || mob() || block() || recipe()) {
                return false;
            }
            if (!itemMatches(facts)) {
                return false;
            }
            // An except that depends on the stack is not applied here, since only the item is
            // known; testStack applies it later. An except that depends only on the item excludes
            // at once.
            return except == null || except.needsStack() || !except.test(facts);
        }

        /**
         * Item-level checks only, with no except and no stack. Unlike blocks, items has no "*"
         * wildcard; kinds needs any one shared kind, while components needs every listed
         * component.
         */
        private boolean itemMatches(Facts facts) {
            if (!items.isEmpty() && !items.contains(facts.id())) {
                return false;
            }
            if (!mods.isEmpty() && !mods.contains(facts.mod())) {
                return false;
            }
            if (!tags.isEmpty() && !shares(tags, facts.tags())) {
                return false;
            }
            if (regex != null && !regex.matcher(facts.id()).matches()) {
                return false;
            }
            if (!kinds.isEmpty() && !shares(kinds, facts.kinds())) {
                return false;
            }
            // containsAll asks for every listed component: a select with components ["a","b"]
            // fails an item that has only "a".
            return components.isEmpty() || facts.components().containsAll(components);
        }

        /**
         * This select for one item: a stack-dependent except that cannot match the item is dropped.
         */
        public Select forItem(Facts facts) {
            // A stack-dependent except whose item part cannot match this item can never exclude a
            // stack of it, so it is dropped. For example, an except of items ["a"] with enchanted
            // true, checked for item "b", yields a copy with a null except.
            if (except == null || !except.needsStack() || except.itemMatches(facts)) {
                return this;
            }
            return new Select(items, mods, tags, regex, kinds, components, enchanted, stackComponents, null, entities, categories, hostile, blocks, recipes, recipeTypes, results, ingredients);
        }

        /**
         * Whether matching depends on the stack, not only the item.
         */
        public boolean needsStack() {
            // && binds tighter than ||, so an except adds to this only when it, or one nested
            // inside it, depends on the stack itself.
            return enchanted != null || !stackComponents.isEmpty() || except != null && except.needsStack();
        }

        /**
         * The stack part of matching.
         * @param components the components the stack has
         * @param isEnchanted whether the stack is enchanted
         */
        public boolean testStack(Set<String> components, boolean isEnchanted) {
            // Only the stack part is checked; callers are expected to have run test() on the item
            // first.
            if (this.enchanted != null && this.enchanted != isEnchanted) {
                return false;
            }
            if (!stackComponents.isEmpty() && !components.containsAll(stackComponents)) {
                return false;
            }
            // The except's item part is not checked here, only its enchanted and component parts;
            // forItem has already removed an except whose item part cannot match.
            return except == null || !except.needsStack() || !except.testStackOnly(components, isEnchanted);
        }

        private boolean testStackOnly(Set<String> components, boolean isEnchanted) {
            // The same stack part as testStack, so a stack-dependent nested except that matches the
            // stack takes it back out.
            return testStack(components, isEnchanted);
        }

        private boolean fromMod(String id) {
            for (String mod : mods) {
                // The character after the prefix must be ':', so mod "foo" matches "foo:bar" but
                // not "foobar:x" or plain "foo".
                if (id.startsWith(mod) && id.length() > mod.length() && id.charAt(mod.length()) == ':') {
                    return true;
                }
            }
            return false;
        }

        private static boolean shares(Set<String> wanted, Set<String> have) {
            // Returns false for an empty wanted set, which is why every caller checks isEmpty
            // first.
            for (String each : wanted) {
                if (have.contains(each)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A select that names no exact items or entities, and no blocks other than "*".
         */
        public boolean broad() {
            // Used by order(); a select naming any exact item or entity is exact, while blocks
            // ["*","stone"] still counts as broad because it contains "*".
            return items.isEmpty() && entities.isEmpty() && (blocks.isEmpty() || blocks.contains("*"));
        }
    }

    /**
     * One thing a rule does: either an attribute change or a field change.
     */
    public record Change(String attribute, String field, String slot, String op, double value, String target, String text, Pattern match, int line, int duration, int amplifier, StatLine.Op operation, String modifier) {

        public Change(String attribute, String field, String slot, String op, double value) {
            // Fills the remaining fields the way change() does when their keys are missing: no
            // target, text or match, line -1, zero duration and amplifier, and no operation or
            // modifier.
            this(attribute, field, slot, op, value, null, null, null, -1, 0, 0, null, null);
        }

        /**
         * The operation this change applies; without one, the value is an addition.
         */
        public StatLine.Op lineOp() {
            // change() turns an explicit add into null, so both spellings give ADD here.
            return operation == null ? StatLine.Op.ADD : operation;
        }

        @Override
        public boolean equals(Object other) {
            // Double.compare treats NaN as equal to itself but tells 0.0 from -0.0; the match
            // regex is compared by source and flags, as in Select.
            return other instanceof Change that && Objects.equals(attribute, that.attribute) && Objects.equals(field, that.field) && Objects.equals(slot, that.slot) && Objects.equals(op, that.op) && Double.compare(value, that.value) == 0 && Objects.equals(target, that.target) && Objects.equals(text, that.text) && samePattern(match, that.match) && line == that.line && duration == that.duration && amplifier == that.amplifier && operation == that.operation && Objects.equals(modifier, that.modifier);
        }

        @Override
        public int hashCode() {
            return Objects.hash(attribute, field, slot, op, value, target, text, patternKey(match), line, duration, amplifier, operation, modifier);
        }

        /**
         * Copies every other field unchanged.
         */
        public Change withSlot(String next) {
            return new Change(attribute, field, next, op, value, target, text, match, line, duration, amplifier, operation, modifier);
        }

        public boolean isField() {
            return field != null;
        }

        public boolean isTooltip() {
            return TOOLTIP.equals(field);
        }
    }

    /**
     * @param priority order of application; lower runs first
     * @param was the numbers given in the rule's "was" object
     */
    public record Rule(String file, int line, int fileIndex, int index, String id, String note, double priority, Select select, List<Change> changes, Map<String, Double> was) {
    }

    /**
     * A problem found while reading rules.
     * @param error true for an error, false for a warning
     */
    public record Problem(String file, int line, String message, boolean error) {

        /**
         * Reports at the rule's own file and line, with the rule id at the front of the message.
         */
        public static Problem of(Rule rule, String text, boolean error) {
            return new Problem(rule.file(), rule.line(), "rule \"" + rule.id() + "\": " + text, error);
        }

        @Override
        public String toString() {
            // A line of 0 or less is left out: "a.json:12 error: x", but "a.json warning: x".
            return file + (line > 0 ? ":" + line : "") + " " + (error ? "error: " : "warning: ") + message;
        }
    }

    /**
     * Rules are added as they are read and sorted by read(). A faulty rule adds problems and is
     * left out, while the rest still load.
     */
    public final List<Rule> rules = new ArrayList<>();
    public final List<Problem> problems = new ArrayList<>();

    /**
     * Instances come only from read() or empty().
     */
    private Rules() {
    }

    /**
     * No rules and no problems.
     */
    public static Rules empty() {
        return new Rules();
    }

    public boolean hasErrors() {
        // Warnings alone do not count; only problems with error set make this true.
        return problems.stream().anyMatch(Problem::error);
    }

    /**
     * Reads the rules of named file texts, then orders them and checks for link loops.
     */
    public static Rules read(Map<String, String> files) {
        // fileIndex follows the map's iteration order, so the caller's choice of map decides how
        // files rank against each other in order().
        Rules out = new Rules();
        int fileIndex = 0;
        for (var file : files.entrySet()) {
            out.readFile(file.getKey(), file.getValue(), fileIndex++);
        }
        // Sorting before loops() means that, for each link, where keeps the rule that comes first
        // in apply order.
        out.rules.sort(order());
        out.loops();
        return out;
    }

    /**
     * Reports a loop among the attribute links made by copy and inject.
     */
    private void loops() {
        // Edges run from a change's target ("from") to its attribute. where keys each edge as
        // "from>attribute" so a reported loop can be traced back to a rule.
        var graph = new LinkedHashMap<String, List<String>>();
        var where = new LinkedHashMap<String, Rule>();
        for (var rule : rules) {
            for (var change : rule.changes()) {
                if (!change.op().equals("copy") && !change.op().equals("inject")) {
                    continue;
                }
                graph.computeIfAbsent(change.target(), k -> new ArrayList<>()).add(change.attribute());
                where.putIfAbsent(change.target() + ">" + change.attribute(), rule);
            }
        }
        var loop = Links.loop(graph);
        if (loop.isEmpty()) {
            return;
        }
        Rule rule = where.get(loop.get(0) + ">" + loop.get(1));
        problems.add(new Problem(rule == null ? "" : rule.file(), rule == null ? 0 : rule.line(), "attribute links make a loop: " + String.join(" > ", loop), true));
    }

    /**
     * Rule apply order: priority, then broad rules before exact ones, then file order and rule order.
     */
    public static Comparator<Rule> order() {
        // Lower priority runs first. At equal priority, broad rules run before exact ones, so an
        // item rule acts after a tag rule even if it sits in an earlier file. The rest is file
        // order, then position within the file.
        return Comparator.<Rule>comparingDouble(Rule::priority).thenComparing(rule -> rule.select().broad() ? 0 : 1).thenComparingInt(Rule::fileIndex).thenComparingInt(Rule::index);
    }

    /**
     * Holds a rule element with its start line until the whole file is read. This lets a
     * file-level "priority" written after "rules" still apply to every rule.
     */
    private record Pending(int line, JsonElement element) {
    }

    private static Map<String, List<String>> fieldOps() {
        // Insertion order is kept and becomes the order of FIELDS. Names from Guns and Projectiles
        // all take NUMBER, and a later put of the same key replaces an earlier one.
        var out = new LinkedHashMap<String, List<String>>();
        out.put(MAX_DAMAGE, List.of("set", "multiply", "offset", "remove"));
        out.put(MAX_STACK_SIZE, NUMBER);
        out.put(FIRE_RESISTANT, List.of("set", "remove"));
        out.put(FOOD, List.of("remove"));
        out.put(NUTRITION, NUMBER);
        out.put(SATURATION, NUMBER);
        out.put(EAT_SECONDS, NUMBER);
        out.put(ALWAYS_EDIBLE, List.of("set"));
        out.put(EFFECT, List.of("add", "remove"));
        out.put(LEFTOVER, List.of("set", "remove"));
        out.put(TOOLTIP, List.of("add", "replace", "remove"));
        out.put(REMOVAL, List.of("hide", "remove"));
        out.put(LIMIT, List.of("set"));
        for (String field : Guns.FIELDS) {
            out.put(field, NUMBER);
        }
        for (String field : Projectiles.FIELDS) {
            out.put(field, NUMBER);
        }
        out.put("tool.speed", NUMBER);
        out.put("tool.tier", List.of("set"));
        return Collections.unmodifiableMap(out);
    }

    private void readFile(String file, String text, int fileIndex) {
        // Streaming with JsonReader gives each rule's line. A syntax error anywhere ends the whole
        // file with one problem, and rules buffered so far are never read, since the loop over
        // pending runs only after endObject.
        try (var reader = new JsonReader(new StringReader(text))) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                problems.add(new Problem(file, line(reader), "The file must be one object with a \"rules\" list", true));
                return;
            }
            reader.beginObject();
            boolean sawRules = false;
            double filePriority = 0;
            var pending = new ArrayList<Pending>();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "format" -> {
                        int line = line(reader);
                        // A non-integer "format" makes nextInt throw, which ends up in the "Not
                        // valid JSON" catch. A newer format is reported as an error, but reading
                        // goes on.
                        int format = reader.nextInt();
                        if (format > FORMAT) {
                            problems.add(new Problem(file, line, "Made by a newer version (format " + format + ")", true));
                        }
                    }
                    case "priority" -> filePriority = reader.nextDouble();
                    case "rules" -> {
                        sawRules = true;
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // The line is taken before parsing, so it is where the rule element
                            // starts.
                            int line = line(reader);
                            pending.add(new Pending(line, JsonParser.parseReader(reader)));
                        }
                        reader.endArray();
                    }
                    default -> {
                        // An unknown top-level key only gives a warning; its value is skipped and
                        // the file still loads.
                        problems.add(new Problem(file, line(reader), "Unknown field \"" + name + "\" was ignored", false));
                        reader.skipValue();
                    }
                }
            }
            reader.endObject();
            if (!sawRules) {
                problems.add(new Problem(file, 1, "No \"rules\" list", true));
            }
            int index = 0;
            for (Pending each : pending) {
                try {
                    rule(file, each.line(), fileIndex, index, each.element(), filePriority);
                } catch (RuntimeException broken) {
                    problems.add(new Problem(file, each.line(), "rule " + (index + 1) + " has a value of the wrong type", true));
                }
                index++;
            }
        } catch (IOException | JsonParseException | IllegalStateException | NumberFormatException broken) {
            // The line, when Gson's message names one, is taken from the message; otherwise it is
            // 0.
            problems.add(new Problem(file, lineOf(broken.getMessage()), "Not valid JSON: " + clean(broken.getMessage()), true));
        }
    }

    private static int line(JsonReader reader) {
        // Relies on Gson's JsonReader.toString naming the current "line N"; gives 0 when no line
        // is found.
        return lineOf(reader.toString());
    }

    private static int lineOf(String text) {
        if (text == null) {
            return 0;
        }
        var matcher = LINE.matcher(text);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * Cuts the "See ..." part Gson adds after its own message.
     */
    private static String clean(String message) {
        // A null message becomes "", so the problem text is never "null".
        if (message == null) {
            return "";
        }
        int see = message.indexOf("\nSee ");
        return see < 0 ? message : message.substring(0, see);
    }

    private void rule(String file, int line, int fileIndex, int index, JsonElement element, double filePriority) {
        // Each early return leaves the rule out. A rule with no "id" is named by its position, so
        // the third one becomes "rule3".
        if (!element.isJsonObject()) {
            problems.add(new Problem(file, line, "Each rule must be an object", true));
            return;
        }
        var object = element.getAsJsonObject();
        String id = text(object, "id");
        if (id.isEmpty()) {
            id = "rule" + (index + 1);
        }
        String where = "rule \"" + id + "\": ";
        if (!object.has("select") || !object.get("select").isJsonObject()) {
            problems.add(new Problem(file, line, where + "needs a \"select\" object", true));
            return;
        }
        // A null select ends the rule without any further problem added here.
        Select select = Selects.read(file, line, where, object.getAsJsonObject("select"), problems);
        if (select == null) {
            return;
        }
        if (select.empty()) {
            problems.add(new Problem(file, line, where + "\"select\" needs items, mod, tag, regex, kind or component", true));
            return;
        }
        var changes = new ArrayList<Change>();
        JsonElement change = object.get("change");
        if (change == null) {
            problems.add(new Problem(file, line, where + "needs a \"change\"", true));
            return;
        }
        var list = new ArrayList<JsonElement>();
        // "change" may be one object or a list of them, and both are handled as a list.
        if (change.isJsonArray()) {
            change.getAsJsonArray().forEach(list::add);
        } else {
            list.add(change);
        }
        for (JsonElement each : list) {
            Change parsed = change(file, line, where, each, select);
            // One bad change drops the whole rule, including the changes that were fine.
            if (parsed == null) {
                return;
            }
            changes.add(parsed);
        }
        var was = new LinkedHashMap<String, Double>();
        // A "was" that is not an object is ignored silently; a non-numeric entry only gives a
        // warning and is skipped.
        if (object.has("was") && object.get("was").isJsonObject()) {
            for (var entry : object.getAsJsonObject("was").entrySet()) {
                try {
                    was.put(entry.getKey(), entry.getValue().getAsDouble());
                } catch (RuntimeException broken) {
                    problems.add(new Problem(file, line, where + "\"was\" for " + entry.getKey() + " is not a number", false));
                }
            }
        }
        double priority = filePriority;
        // A rule's own priority replaces the file's priority; one that is not a number drops the
        // rule.
        if (object.has("priority")) {
            try {
                priority = object.get("priority").getAsDouble();
            } catch (RuntimeException broken) {
                problems.add(new Problem(file, line, where + "\"priority\" is not a number", true));
                return;
            }
        }
        // The changes are copied into an unmodifiable list.
        rules.add(new Rule(file, line, fileIndex, index, id, text(object, "note"), priority, select, List.copyOf(changes), was));
    }

    private Change change(String file, int line, String where, JsonElement element, Select select) {
        // Checks run in a fixed order, and the first failure reports one error and returns null.
        // The op is lowercased, so "Set" passes, and a missing op is "", which no op list holds.
        if (!element.isJsonObject()) {
            problems.add(new Problem(file, line, where + "each change must be an object", true));
            return null;
        }
        var object = element.getAsJsonObject();
        String attribute = text(object, "attribute");
        String field = text(object, "field");
        String op = text(object, "op").toLowerCase(Locale.ROOT);
        // Fails both when neither key is given and when both are given.
        if (attribute.isEmpty() == field.isEmpty()) {
            problems.add(new Problem(file, line, where + "a change needs either \"attribute\" or \"field\"", true));
            return null;
        }
        boolean mobRule = select.mob();
        boolean blockRule = select.block();
        boolean recipeRule = select.recipe();
        // Block and recipe selects accept only field changes.
        if ((blockRule || recipeRule) && field.isEmpty()) {
            problems.add(new Problem(file, line, where + (blockRule ? "block" : "recipe") + " rules change a field: " + String.join(", ", blockRule ? BLOCK_FIELDS.keySet() : RECIPE_FIELDS.keySet()), true));
            return null;
        }
        // This works both ways: a block select needs a block field, and a block field needs a
        // block select. So "hardness" on an item select is rejected here, as is "max_damage" on a
        // block select.
        if (blockRule != BLOCK_FIELDS.containsKey(field)) {
            problems.add(new Problem(file, line, where + "field \"" + field + "\" does not fit this rule's select", true));
            return null;
        }
        if (recipeRule != RECIPE_FIELDS.containsKey(field)) {
            problems.add(new Problem(file, line, where + "field \"" + field + "\" does not fit this rule's select", true));
            return null;
        }
        // The list of known fields shows only item fields, although block, recipe and
        // explosion_power fields are also accepted.
        if (!field.isEmpty() && !FIELDS.contains(field) && !field.equals(EXPLOSION) && !BLOCK_FIELDS.containsKey(field) && !RECIPE_FIELDS.containsKey(field)) {
            problems.add(new Problem(file, line, where + "unknown field \"" + field + "\". Known: " + String.join(", ", FIELDS), true));
            return null;
        }
        if (mobRule && !field.isEmpty() && !field.equals(EXPLOSION) && !field.equals(REMOVAL) && !field.equals(LIMIT)) {
            problems.add(new Problem(file, line, where + "mob rules change attributes, explosion_power, removal or limit", true));
            return null;
        }
        if (!mobRule && field.equals(EXPLOSION)) {
            problems.add(new Problem(file, line, where + "explosion_power is for mob rules", true));
            return null;
        }
        // The checks above make sure the field is a key of the map ops() picks, so the result is
        // not null.
        List<String> ops = ops(select, field);
        if (!ops.contains(op)) {
            problems.add(new Problem(file, line, where + "unknown op \"" + op + "\". Known: " + String.join(", ", ops), true));
            return null;
        }
        boolean link = op.equals("copy") || op.equals("inject");
        // The target key comes from the op first, then from the field, and otherwise is "item".
        // For example, field "food.effect" with op "add" reads "effect", and field "limit" reads
        // "group".
        String target = text(object, OP_TARGETS.getOrDefault(op, FIELD_TARGETS.getOrDefault(field, "item")));
        String words = text(object, link ? "source" : FIELD_WORDS.getOrDefault(field, "text"));
        // A copy or inject with no "source" defaults to "final".
        if (link && words.isEmpty()) {
            words = "final";
        }
        if (link && !words.equals("final") && !words.equals("base")) {
            problems.add(new Problem(file, line, where + "\"source\" must be base or final", true));
            return null;
        }
        Pattern match = null;
        String pattern = text(object, "match");
        if (!pattern.isEmpty()) {
            try {
                match = Pattern.compile(pattern);
            } catch (PatternSyntaxException broken) {
                problems.add(new Problem(file, line, where + "match is not valid: " + broken.getDescription(), true));
                return null;
            }
        }
        // Later checks overwrite need, so only the last missing key is reported; an ingredient
        // change missing both "from" and "to" reports "to".
        String need = null;
        // && binds tighter than ||, so the leftover field needs a target only with op set.
        boolean wantsTarget = OP_TARGETS.containsKey(op) || field.equals(EFFECT) || field.equals(LEFTOVER) && op.equals("set");
        if (wantsTarget && target.isEmpty()) {
            need = OP_NEEDS.getOrDefault(op, field.equals(EFFECT) ? "effect" : "item");
        }
        if (field.equals(PLACED) && op.equals("replace") && target.isEmpty()) {
            need = "block";
        }
        if (field.equals(INGREDIENT) && target.isEmpty()) {
            need = "from";
        }
        if (field.equals(INGREDIENT) && words.isEmpty()) {
            need = "to";
        }
        if (field.equals(RESULT) && target.isEmpty()) {
            need = "item";
        }
        if (field.equals(TOOLTIP) && !op.equals("add") && match == null) {
            need = "match";
        }
        if (field.equals(TOOLTIP) && !op.equals("remove") && words.isEmpty()) {
            need = "text";
        }
        if (need != null) {
            problems.add(new Problem(file, line, where + "this change needs \"" + need + "\"", true));
            return null;
        }
        // getAsInt throws on a non-number; readFile catches that and reports a wrong type.
        int lineAt = object.has("line") ? object.get("line").getAsInt() : -1;
        int duration = object.has("duration") ? object.get("duration").getAsInt() : 0;
        int amplifier = object.has("amplifier") ? object.get("amplifier").getAsInt() : 0;
        if (field.equals(LIMIT)) {
            // For limit, amplifier holds the "broadcast" flag as 1 or 0; for removal, duration
            // holds "purge" as 1 and only with op remove.
            amplifier = object.has("broadcast") && object.get("broadcast").getAsBoolean() ? 1 : 0;
        }
        if (field.equals(REMOVAL) && object.has("purge") && object.get("purge").getAsBoolean()) {
            if (op.equals("hide")) {
                problems.add(new Problem(file, line, where + "purge needs op remove", true));
                return null;
            }
            duration = 1;
        }
        if (field.equals(EFFECT) && op.equals("add") && duration <= 0) {
            problems.add(new Problem(file, line, where + "an effect needs a \"duration\" in ticks", true));
            return null;
        }
        // Ops that need no value may still give one. The default is 1 for depends_on, convert,
        // copy, inject and effects, and 0 for everything else.
        boolean needsValue = !op.equals("remove") && !op.equals("replace") && !op.equals("hide") && !link && !field.equals(TOOLTIP) && !field.equals(LEFTOVER) && !field.equals(EFFECT) && !field.equals(REMOVAL);
        double value = op.equals("depends_on") || op.equals("convert") || link || field.equals(EFFECT) ? 1 : 0;
        if (needsValue || object.has("value")) {
            JsonElement raw = object.get("value");
            try {
                if (raw == null) {
                    throw new IllegalStateException();
                }
                // A JSON boolean becomes 1 or 0, so fire_resistant set true stores 1.0. Any other
                // value goes through getAsDouble, which throws for objects and arrays.
                value = raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isBoolean() ? raw.getAsBoolean() ? 1 : 0 : raw.getAsDouble();
            } catch (RuntimeException broken) {
                problems.add(new Problem(file, line, where + "\"value\" must be a number", true));
                return null;
            }
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                problems.add(new Problem(file, line, where + "\"value\" must be a finite number", true));
                return null;
            }
        }
        // Runs after value is parsed, so a tool.tier change with no value fails the value check
        // first.
        if (field.equals("tool.tier") && !Tools.validLevel(value)) {
            problems.add(new Problem(file, line, where + "tool.tier needs a value from 0 to " + (Tools.NAMES.size() - 1) + ": " + String.join(", ", Tools.NAMES), true));
            return null;
        }
        // A missing slot becomes "auto".
        String slot = text(object, "slot").toLowerCase(Locale.ROOT);
        StatLine.Op operation = null;
        String modifier = null;
        String operationText = text(object, "operation");
        String modifierText = text(object, "modifier_id");
        // Only item attribute changes accept these two keys; a mob rule or a field change is
        // rejected.
        if (!operationText.isEmpty() || !modifierText.isEmpty()) {
            if (mobRule || attribute.isEmpty()) {
                problems.add(new Problem(file, line, where + "\"operation\" and \"modifier_id\" are for item attribute changes", true));
                return null;
            }
            if (!operationText.isEmpty()) {
                operation = operation(operationText);
                if (operation == null) {
                    problems.add(new Problem(file, line, where + "unknown operation \"" + operationText + "\". Known: " + String.join(", ", OPERATIONS), true));
                    return null;
                }
                if (!OPERATION_OPS.contains(op)) {
                    problems.add(new Problem(file, line, where + "\"operation\" works with ops " + String.join(", ", OPERATION_OPS), true));
                    return null;
                }
                if (operation == StatLine.Op.ADD) {
                    // An explicit add is stored as null, so equals treats it the same as a change
                    // that gave no operation.
                    operation = null;
                }
            }
            if (!modifierText.isEmpty()) {
                modifier = modifierId(modifierText);
                if (modifier == null) {
                    problems.add(new Problem(file, line, where + "\"modifier_id\" must look like namespace:path, using a-z, 0-9, _ . - and / in the path", true));
                    return null;
                }
                if (!MODIFIER_OPS.contains(op)) {
                    problems.add(new Problem(file, line, where + "\"modifier_id\" works with ops " + String.join(", ", MODIFIER_OPS), true));
                    return null;
                }
            }
        }
        // Empty strings are stored as null, so callers test target, text, attribute and field
        // against null.
        return new Change(attribute.isEmpty() ? null : attribute, field.isEmpty() ? null : field, slot.isEmpty() ? "auto" : slot, op, value, target.isEmpty() ? null : target, words.isEmpty() ? null : words, match, lineAt, duration, amplifier, operation, modifier);
    }

    /**
     * The operation a name means, in any of its accepted spellings, or null for an unknown name.
     */
    public static StatLine.Op operation(String text) {
        // The input is trimmed and lowercased first, so " Addition " gives ADD.
        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "add_value", "addition", "add" -> StatLine.Op.ADD;
            case "add_multiplied_base", "multiply_base" -> StatLine.Op.MULTIPLY_BASE;
            case "add_multiplied_total", "multiply_total" -> StatLine.Op.MULTIPLY_TOTAL;
            default -> null;
        };
    }

    /**
     * The name of an operation, taken from OPERATIONS by its position.
     */
    public static String operationName(StatLine.Op op) {
        // Works only while OPERATIONS lists names in the enum's ordinal order.
        return OPERATIONS.get(op.ordinal());
    }

    /**
     * A {@code namespace:path} id, with minecraft as the namespace when none is given, or null when it is not valid.
     */
    public static String modifierId(String text) {
        // A bare path gets the minecraft namespace, so "speed" becomes "minecraft:speed";
        // "Speed:x" gives null because uppercase is not allowed.
        String clean = text.trim();
        if (!clean.contains(":")) {
            clean = "minecraft:" + clean;
        }
        return MODIFIER_ID.matcher(clean).matches() ? clean : null;
    }

    private static List<String> ops(Select select, String field) {
        // Block wins over recipe, recipe over mob, and mob over item, in the same order as the
        // checks in change().
        if (select.block()) {
            return BLOCK_FIELDS.get(field);
        }
        if (select.recipe()) {
            return RECIPE_FIELDS.get(field);
        }
        if (select.mob()) {
            return field.isEmpty() ? MOB_OPS : MOB_FIELDS.getOrDefault(field, NUMBER);
        }
        return field.isEmpty() ? ATTRIBUTE_OPS : FIELD_OPS.get(field);
    }

    private static boolean samePattern(Pattern one, Pattern two) {
        return Objects.equals(patternKey(one), patternKey(two));
    }

    private static String patternKey(Pattern pattern) {
        // The key is flags plus source, so Pattern.compile("a.*") gives "0:a.*"; null gives null,
        // so two missing patterns compare equal.
        return pattern == null ? null : pattern.flags() + ":" + pattern.pattern();
    }

    /**
     * A member as trimmed text, or "" when it is missing or not a primitive.
     */
    static String text(JsonObject object, String key) {
        // A number comes back as its text, so 5 gives "5"; JSON null, objects and arrays all give
        // "".
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }
}
