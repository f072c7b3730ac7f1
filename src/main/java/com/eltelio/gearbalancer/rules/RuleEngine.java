/*
 * Compiles rule files into one immutable snapshot and puts that snapshot to work on the live
 * server and client. The load methods validate the rules and, only when no error is found, run the
 * mob, block, item, removal and recipe passes in a fixed order under a lock on ServerRules.class.
 * They then swap the result in and refit every online player. At runtime, modify rewrites a
 * stack's attribute modifier entries through RuleMath.apply, caching each result per item by input
 * list and by a bit mask of which stack-conditioned steps pass. Static concurrent caches for
 * attribute holders, component types and base values are shared by every caller, while two
 * thread-locals turn rules off or watch the lines they produce on one thread.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.Preview;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.RuleMath.Step;
import com.eltelio.gearbalancer.core.Rules;
import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.core.Tools;
import com.eltelio.gearbalancer.core.Tooltips;
import com.eltelio.gearbalancer.scan.Attrs;
import com.eltelio.gearbalancer.scan.Gear;
import com.eltelio.gearbalancer.scan.Reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** The compiled rule set plus the hooks that put it to work on the live server. */
public final class RuleEngine {

	/** Everything compiled from one set of rule files. Built fully, then published whole. */
	public record Compiled(Map<Item, List<Step>> attributes, Map<Item, List<Step>> curios, Map<Item, List<Step>> fields, Map<Item, List<Step>> tooltips,
		List<Rules.Rule> rules, List<Rules.Problem> problems, Map<String, Integer> matched, Map<Item, String> ids, Map<Item, Map<Input, Modified>> modified,
		Map<Item, Gate> gates, boolean tools, boolean trident, boolean arrows) {

		/** Nothing loaded. */
		static final Compiled EMPTY = new Compiled(Map.of(), Map.of(), Map.of(), Map.of(), List.of(), List.of(), Map.of(), Map.of(),
			Map.of(), Map.of(), false, false, false);

		/** A copy with the problem list replaced. */
		Compiled withProblems(List<Rules.Problem> next) {
			// Only the problem list changes; every map, including the shared modified cache, is
			// passed on by reference, so cached stack results stay valid.
			return new Compiled(attributes, curios, fields, tooltips, rules, List.copyOf(next), matched, ids, modified, gates,
				tools, trident, arrows);
		}
	}

	/** A stack's real modifiers, and the result of computing them. */
	record Modified(List<ItemAttributeModifiers.Entry> input, List<StatLine> lines, List<ItemAttributeModifiers.Entry> output,
		ItemAttributeModifiers component) {}

	/** The stack components one item's conditional rules check. */
	record Gate(List<String> names, List<DataComponentType<?>> types) {}

	/** A listed modifier and the stack trait mask that selected its rules. */
	record Input(List<ItemAttributeModifiers.Entry> entries, long mask) {}

	/** What loading found. */
	public record Report(int files, int rules, int items, List<Rules.Problem> problems, boolean kept) {}

	/**
	 * Attribute name to holder, filled by holder(); only hits are stored, so an unknown name is
	 * looked up again on each call.
	 */
	private static final Map<String, Holder<Attribute>> HOLDERS = new ConcurrentHashMap<>();

	/**
	 * Component name to type; misses are stored too, as an empty Optional, because a
	 * ConcurrentHashMap cannot hold null values.
	 */
	private static final Map<String, Optional<DataComponentType<?>>> COMPONENTS = new ConcurrentHashMap<>();

	/**
	 * Attribute name to base value, computed once per name; a name with no attribute is cached as
	 * 0.
	 */
	private static final Map<String, Double> BASES = new ConcurrentHashMap<>();

	/**
	 * Slot group by serialized name, for example "mainhand"; filled once by the static block and
	 * only read after that.
	 */
	private static final Map<String, EquipmentSlotGroup> GROUPS = new HashMap<>();

	/**
	 * The most cached results kept for one item; reaching it clears that item's cache whole rather
	 * than evicting one entry.
	 */
	private static final int KEPT_INPUTS = 8;

	/**
	 * A marker compared by identity in watch: if LAST still holds this exact list, no rule result
	 * was produced.
	 */
	private static final List<StatLine> WAITING = new ArrayList<>();

	/**
	 * Null when this thread is not watching; inside watch it holds WAITING until seen replaces it
	 * with produced lines.
	 */
	private static final ThreadLocal<List<StatLine>> LAST = new ThreadLocal<>();

	/**
	 * Per-thread switch set by withoutRules; while true, modified returns null so stacks show
	 * their unmodified modifiers.
	 */
	private static final ThreadLocal<Boolean> OFF = ThreadLocal.withInitial(() -> false);

	private RuleEngine() {}

	static {
		// Lets the rule checks and the entry builder turn a slot word into a vanilla group in one
		// lookup.
		for (EquipmentSlotGroup group : EquipmentSlotGroup.values()) GROUPS.put(group.getSerializedName(), group);
	}

	/** The rules now in force. */
	public static Compiled current() {
		// Reads whichever snapshot is published at call time, so a caller that needs consistency
		// should hold on to the returned value.
		return ServerRules.current().compiled;
	}

	/** Run work that must not see the rules. */
	public static <T> T withoutRules(Supplier<T> read) {
		// The previous value is saved so a nested call restores the outer state; without this, an
		// inner call would turn rules back on while the outer one still runs.
		boolean was = OFF.get();
		OFF.set(true);
		try {
			return read.get();
		} finally {
			OFF.set(was);
		}
	}

	/** An item's components as they were before patching. */
	public static DataComponentMap original(Item item) {
		return FieldPatch.original(item);
	}

	/** The rule files. */
	public static Map<String, String> files() {
		return RuleFiles.files();
	}

	/** Problems in these files, without applying them. */
	public static List<Rules.Problem> validate(Map<String, String> files) {
		// Reads and checks only; nothing is compiled or published.
		return problems(Rules.read(files));
	}

	/** Problems in already-read rules, without applying them. */
	public static List<Rules.Problem> validate(Rules rules) {
		return problems(rules);
	}

	/** Rule files in hand, applied if sound. */
	public static Report load(Map<String, String> files, MinecraftServer server) {
		// Goes through the full load, with recipe data sent.
		return load(files, Rules.read(files), server);
	}

	/**
	 * What a client keeps from the server's copy: every rule that reports no error here. Rules with errors are dropped, and so are
	 * the error notices, before the rest is loaded without a server.
	 */
	public static Report loadSynced(Map<String, String> files) {
		// Runs on a client with no server, so every registry lookup here uses the client's own
		// registries.
		Rules rules = Rules.read(files);
		// Problems and rules are matched by "file:line", so any error reported on a rule's line
		// removes that whole rule.
		Set<String> bad = new HashSet<>();
		for (Rules.Problem problem : problems(rules)) {
			if (problem.error()) bad.add(problem.file() + ":" + problem.line());
		}
		int before = rules.rules.size();
		rules.rules.removeIf(rule -> bad.contains(rule.file() + ":" + rule.line()));
		// With the error notices gone, the load below sees no errors and replaces the running
		// rules instead of keeping them.
		rules.problems.removeIf(Rules.Problem::error);
		if (rules.rules.size() < before) {
			// A warning, not an error: the rules are valid on the server, this client just cannot use them.
			Common.LOGGER.warn("Gear Balancer skipped {} server rules this client cannot use", before - rules.rules.size());
		}
		// A null server means swap finds no players to refit and the server-only passes get
		// nothing to update.
		return load(files, rules, null);
	}

	/**
	 * Apply already-read rules. A sound set replaces what is running. A set with errors keeps what is running, and only records the
	 * problems, so one typo cannot leave the rules half applied.
	 */
	public static Report load(Map<String, String> files, Rules rules, MinecraftServer server) {
		// Recipe data is sent by default.
		return load(files, rules, server, true);
	}

	/** Apply already-read rules, optionally sending recipe data along. */
	public static Report load(Map<String, String> files, Rules rules, MinecraftServer server, boolean sendRecipes) {
		// Loads are serialized on this lock, so two loads cannot interleave their passes on the
		// same live state.
		synchronized (ServerRules.class) {
			ServerRules live = ServerRules.open();
			List<Rules.Problem> problems = problems(rules);
			// Any single error rejects the whole set; warnings alone never do.
			if (problems.stream().anyMatch(Rules.Problem::error)) {
				for (Rules.Problem problem : problems) Common.LOGGER.error("Gear Balancer rules: {}", problem);
				Common.LOGGER.error("Gear Balancer kept the last good rules because a rule file has errors");
				// Keep the running rules, but record the problems with them.
				live.compiled = live.compiled.withProblems(problems);
				// The world pass and hook refresh still run on the kept rules, so the recorded
				// problems are visible.
				MobRules.world(live, server);
				Hooks.refresh();
				// Kept is true and the item count is 0 because nothing new was applied.
				return new Report(files.size(), rules.rules.size(), 0, problems, true);
			}
			// The passes share one mutable problem list, so each one can append warnings that are
			// logged below.
			MobRules.set(live, rules.rules, problems);
			MobRules.world(live, server);
			WorldRules.blocks(live, rules.rules, problems);
			// Removal gets the new snapshot before it is published, so its state is ready when
			// swap makes the rules visible.
			Compiled compiled = compile(rules.rules, problems);
			Removal.set(live, compiled, rules.rules);
			WorldRules.recipes(live, server, rules.rules, problems, sendRecipes);
			// Players are refitted inside swap, after the new rules are published and items are
			// patched.
			swap(live, compiled, server);
			// Runs after swap, against the newly published rules.
			MobRules.reapplyAll(server);
			// Logged after every pass, so warnings added during compile, such as unmatched rules,
			// are included.
			for (Rules.Problem problem : problems) Common.LOGGER.warn("Gear Balancer rules: {}", problem);
			Hooks.refresh();
			// The item count is the number of distinct items any item rule matched.
			Common.LOGGER.info("Gear Balancer applied {} rules from {} files to {} items", rules.rules.size(), files.size(), compiled.ids().size());
			return new Report(files.size(), rules.rules.size(), compiled.ids().size(), problems, false);
		}
	}

	/** Problems that the rule text alone can show. */
	private static List<Rules.Problem> problems(Rules rules) {
		// Starts from the reader's own problems, then adds one error per change that names
		// something the registries do not have.
		List<Rules.Problem> problems = new ArrayList<>(rules.problems);
		for (Rules.Rule rule : rules.rules) {
			for (Rules.Change change : rule.changes()) {
				// A link operation may name sources the link runner knows, so its names are
				// checked against those as well as attributes.
				boolean linkOp = LinkRunner.linkOp(change);
				// A link source may be an attribute or a source the link runner knows.
				if (linkOp && holder(change.target()) == null && !LinkRunner.known(change.target(), true)) {
					problems.add(Rules.Problem.of(rule, "no attribute or source \"" + change.target() + "\"", true));
				}
				// Field changes name no attribute; any other change needs a real attribute, or,
				// for a link op, a source the runner knows.
				if (!change.isField() && holder(change.attribute()) == null
					&& (!linkOp || !LinkRunner.known(change.attribute(), false))) {
					problems.add(Rules.Problem.of(rule, "no attribute \"" + change.attribute() + "\"", true));
				}
				// depends_on and convert read a second attribute, so their target must be a real
				// attribute too.
				if (change.target() != null && (change.op().equals("depends_on") || change.op().equals("convert"))
					&& holder(change.target()) == null) {
					problems.add(Rules.Problem.of(rule, "no attribute \"" + change.target() + "\"", true));
				}
				// Unparsable ids come back as minecraft:air from parse before the effect lookup.
				if ("food.effect".equals(change.field()) && BuiltInRegistries.MOB_EFFECT.get(
					ResourceKey.create(Registries.MOB_EFFECT, parse(change.target()))).isEmpty()) {
					problems.add(Rules.Problem.of(rule, "no effect \"" + change.target() + "\"", true));
				}
				if ("placed".equals(change.field()) && change.target() != null && !BuiltInRegistries.BLOCK.containsKey(parse(change.target()))) {
					problems.add(Rules.Problem.of(rule, "no block \"" + change.target() + "\"", true));
				}
				// A produced item or a non-tag ingredient must exist. Tags are not validated here.
				if (("result".equals(change.field()) && !BuiltInRegistries.ITEM.containsKey(parse(change.target())))
					|| ("ingredient".equals(change.field()) && !change.text().startsWith("#") && !BuiltInRegistries.ITEM.containsKey(parse(change.text())))) {
					problems.add(Rules.Problem.of(rule, "no item \"" + (("result".equals(change.field()) ? change.target() : change.text())) + "\"", true));
				}
				if ("food.leftover".equals(change.field()) && change.target() != null && !BuiltInRegistries.ITEM.containsKey(parse(change.target()))) {
					problems.add(Rules.Problem.of(rule, "no item \"" + change.target() + "\"", true));
				}
				String slot = change.slot();
				// A non-field change must name "auto", a slot starting with "curio", or a vanilla
				// group name such as "mainhand".
				if (!change.isField() && !slot.equals("auto") && !slot.startsWith("curio") && !GROUPS.containsKey(slot)) {
					problems.add(Rules.Problem.of(rule, "unknown slot \"" + slot + "\"", true));
				}
			}
		}
		return problems;
	}

	/** A rule whose selectors match nothing of this set, still worth reporting. */
	static Rules.Problem unmatched(Rules.Rule rule, String what) {
		// Flagged as a warning, so an unmatched rule never blocks a load.
		return new Rules.Problem(rule.file(), rule.line(), "rule \"" + rule.id() + "\" matched no " + what, false);
	}

	/** An id as written, or minecraft:air when it is not one. */
	static Identifier parse(String id) {
		// Null and unparsable ids both become minecraft:air, so callers never handle a null
		// Identifier.
		Identifier parsed = id == null ? null : Identifier.tryParse(id);
		return parsed == null ? Identifier.withDefaultNamespace("air") : parsed;
	}

	/** What an item is, from its class, its tags and the components it carries. These are the words a rule selects on. */
	public static Set<String> kinds(Item item, DataComponentMap comps, Set<String> tags) {
		// A sword-tagged item with a TOOL component gets "melee" but not "tool"; an item that is
		// both animal armor and armor gets only "animal_armor".
		Set<String> out = new HashSet<>();
		if (Gear.weapon(comps) || tags.contains("minecraft:swords") || tags.contains("minecraft:axes")
			|| item instanceof TridentItem || item instanceof MaceItem) out.add("melee");
		if (comps.has(DataComponents.TOOL) && !tags.contains("minecraft:swords")) out.add("tool");
		if (Gear.animalArmor(comps)) out.add("animal_armor"); else if (Gear.armor(comps)) out.add("armor");
		if (item instanceof ShieldItem) out.add("shield");
		if (item instanceof ProjectileWeaponItem) out.add("ranged");
		// A gun is not a projectile weapon to Minecraft, so it needs its own word.
		if (!Platform.get().readGun(item).isEmpty()) { out.add("ranged"); out.add("gun"); }
		if (comps.has(DataComponents.FOOD)) out.add("food");
		if (item instanceof PotionItem) out.add("potion");
		if (tags.contains("minecraft:dyeable")) out.add("dyeable");
		if (Gear.fireResistant(comps)) out.add("fire_resistant");
		return out;
	}

	/** The registry ids of the components in this map. */
	private static Set<String> componentIds(DataComponentMap comps) {
		// Component types with no registry key are skipped rather than written as null.
		Set<String> out = new HashSet<>();
		for (DataComponentType<?> type : comps.keySet()) {
			Identifier key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
			if (key != null) out.add(key.toString());
		}
		return out;
	}

	/**
	 * Compile the rules against the item registry. Every item rule that matches no item is reported.
	 */
	private static Compiled compile(List<Rules.Rule> rules, List<Rules.Problem> problems) {
		// Keyed by identity because each item is one registry instance; the lists are frozen into
		// the snapshot at the end.
		Map<Item, List<Step>> attributes = new IdentityHashMap<>();
		Map<Item, List<Step>> curios = new IdentityHashMap<>();
		Map<Item, List<Step>> fields = new IdentityHashMap<>();
		Map<Item, List<Step>> tooltips = new IdentityHashMap<>();
		Map<Item, String> ids = new IdentityHashMap<>();
		Map<String, Integer> matched = new LinkedHashMap<>();
		// Steps are built once per rule, indexed like rules, and reused for every item the rule
		// matches.
		List<List<Step>> steps = new ArrayList<>(rules.size());
		// Item id to the indices of rules naming it, ascending because they are added in rule
		// order.
		Map<String, List<Integer>> byId = new HashMap<>();
		List<Integer> broad = new ArrayList<>(); // item rules that name no item
		for (int index = 0; index < rules.size(); index++) {
			Rules.Rule rule = rules.get(index);
			// Every rule starts with a count of 0 so unmatched ones can be found later; rules
			// sharing an id share one counter.
			matched.put(rule.id(), 0);
			steps.add(RuleMath.steps(rule));
			// Mob, block and recipe rules are not matched against items.
			Rules.Select select = rule.select();
			// An empty selector is skipped here, so it matches nothing and is reported unmatched
			// below.
			if (select.empty() || select.mob() || select.block() || select.recipe()) continue;
			if (select.items().isEmpty()) broad.add(index); // no explicit item: a facts-only rule
			else for (String id : select.items()) byId.computeIfAbsent(id, k -> new ArrayList<>()).add(index);
		}
		// The item registry is walked only when some item rule exists.
		if (!byId.isEmpty() || !broad.isEmpty()) {
			for (Item item : BuiltInRegistries.ITEM) {
				Identifier key = BuiltInRegistries.ITEM.getKey(item);
				String id = key.toString();
				// Only rules that name this item or name no item are candidates; the merge keeps
				// rule order, so later rules' steps come after earlier ones.
				int[] candidates = merge(byId.getOrDefault(id, List.of()), broad);
				if (candidates.length == 0) continue;
				// Tags, components and kinds are only worked out for items that have candidates.
				Set<String> tags = Reader.tags(item.builtInRegistryHolder());
				DataComponentMap comps = FieldPatch.components(item);
				Rules.Facts facts = new Rules.Facts(id, key.getNamespace(), tags, kinds(item, comps, tags), componentIds(comps));
				for (int index : candidates) {
					Rules.Rule rule = rules.get(index);
					if (!rule.select().test(facts)) continue;
					matched.merge(rule.id(), 1, Integer::sum);
					ids.put(item, id);
					// Narrowing may give a selector specific to this item; a new Rule is made only
					// when forItem returned a different object.
					Rules.Select narrowed = rule.select().forItem(facts);
					Rules.Rule used = narrowed == rule.select() ? rule : new Rules.Rule(rule.file(), rule.line(),
						rule.fileIndex(), rule.index(), rule.id(), rule.note(), rule.priority(), narrowed,
						rule.changes(), rule.was());
					for (Step original : steps.get(index)) {
						// Steps are rebuilt to point at the narrowed rule, keeping the change and
						// modifier id.
						Step step = used == rule ? original : new Step(used, original.change(), original.modifierId());
						Rules.Change change = step.change();
						// Field changes patch the item, not a stack, so a stack-conditioned
						// selector cannot apply; the warning is added once per matched item.
						if (change.isField() && rule.select().needsStack()) {
							problems.add(Rules.Problem.of(rule, "enchanted and stack_component work only with attribute changes", false));
							continue;
						}
						// Tooltip changes are sorted first, then fields, then slots starting with
						// "curio"; everything else is an attribute step.
						Map<Item, List<Step>> target = change.isTooltip() ? tooltips
							: change.isField() ? fields : change.slot().startsWith("curio") ? curios : attributes;
						target.computeIfAbsent(item, k -> new ArrayList<>()).add(step);
					}
				}
			}
		}
		// Mob, block and recipe rules are never counted against items, so only item rules left at
		// 0 are reported.
		for (Rules.Rule rule : rules) {
			// Mob, block and recipe rules match no item and are normal, not unmatched.
			if (matched.get(rule.id()) != 0 || rule.select().mob() || rule.select().block() || rule.select().recipe()) continue;
			problems.add(unmatched(rule, "items"));
		}
		// These flags come only from field steps, telling later hooks whether tool, trident or
		// arrow fields are in use.
		boolean tools = false;
		boolean trident = false;
		boolean arrows = false;
		for (List<Step> list : fields.values()) {
			for (Step step : list) {
				String field = step.change().field();
				tools |= Tools.is(field);
				trident |= "trident.damage".equals(field);
				arrows |= "arrow.damage".equals(field) || "bow.full_draw".equals(field);
			}
		}
		// Each snapshot gets a fresh, empty result cache, so stale results from the previous rules
		// are never reused; gates are built from the unfrozen attribute map.
		return new Compiled(freeze(attributes), freeze(curios), freeze(fields), freeze(tooltips), List.copyOf(rules),
			List.copyOf(problems), Collections.unmodifiableMap(matched), Collections.unmodifiableMap(ids), new ConcurrentHashMap<>(),
			gates(attributes), tools, trident, arrows);
	}

	/** Two sorted rule-index lists as one ascending list, so explicit and facts-only rules keep their order. */
	private static int[] merge(List<Integer> first, List<Integer> second) {
		// Merges two ascending lists: [0, 3] and [1, 2] give [0, 1, 2, 3]; on a tie the second
		// list's value is taken first.
		int[] out = new int[first.size() + second.size()];
		int a = 0;
		int b = 0;
		int at = 0;
		while (a < first.size() || b < second.size()) {
			if (b < second.size() && (a >= first.size() || first.get(a) >= second.get(b))) out[at++] = second.get(b++);
			else out[at++] = first.get(a++);
		}
		return out;
	}

	/**
	 * Lists are copied immutable and the map made unmodifiable, so the published snapshot cannot
	 * change after swap.
	 */
	private static Map<Item, List<Step>> freeze(Map<Item, List<Step>> map) {
		Map<Item, List<Step>> out = new IdentityHashMap<>();
		map.forEach((item, steps) -> out.put(item, List.copyOf(steps)));
		return Collections.unmodifiableMap(out);
	}

	/** Swap the published rules and update every player's gear and live stats. */
	private static void swap(ServerRules live, Compiled compiled, MinecraftServer server) {
		// With no server there are no players, so only publishing and item patching run.
		List<ServerPlayer> players = server == null ? List.of() : server.getPlayerList().getPlayers();
		for (ServerPlayer player : players) {
			// Stripping runs while the old snapshot is still current, so the modifiers removed are
			// the ones fitted under the old rules.
			equipment(player, false);
			Platform.get().refreshCurios(player, false);
		}

		// From here every reader of current sees the new rules.
		live.compiled = compiled;
		Hooks.refresh();
		// Taken before patching, so items that were patched under the old rules are still rebuilt
		// even if the new rules no longer patch them.
		Set<Item> before = patchedIn(players);

		// Patch the items first, then rebuild each player's stacks and refit their gear modifiers.
		FieldPatch.apply(compiled);
		if (server != null) Platform.get().applyGuns(compiled.fields(), server, true);

		for (ServerPlayer player : players) {
			// Stacks are rebuilt before gear is refitted, so the new modifiers come from stacks
			// built on the new components.
			rebuild(player.getInventory(), before);
			equipment(player, true);
			Platform.get().refreshCurios(player, true);
			// Both menus are resent so the client sees the rebuilt stacks whichever screen is
			// open.
			player.inventoryMenu.broadcastFullState();
			player.containerMenu.broadcastFullState();
		}

	}

	/** The server stopped; drop the rules. */
	public static void clear() {
		ServerRules.stop();
	}

	/** Fit or strip every gear modifier on a player. Strip runs before the list is replaced. */
	private static void equipment(ServerPlayer player, boolean add) {
		// Every slot is visited, so armor, hands and body slots are all fitted or stripped
		// together.
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack stack = player.getItemBySlot(slot);
			if (!stack.isEmpty()) stack.forEachModifier(slot, (attribute, modifier) -> refit(player, attribute, modifier, add));
		}
		// Only after fitting, clamp health to the new maximum.
		if (add) capHealth(player);
	}

	/** Put one gear modifier into or out of an entity's attributes, as a transient modifier. */
	public static void refit(LivingEntity entity, Holder<Attribute> attribute, AttributeModifier modifier, boolean add) {
		// An entity without this attribute has no instance, and the modifier is skipped.
		AttributeInstance instance = entity.getAttributes().getInstance(attribute);
		if (instance == null) return;
		// The id is removed first, so fitting a modifier already present replaces it instead of
		// colliding with the old one.
		instance.removeModifier(modifier.id());
		if (add) instance.addTransientModifier(modifier);
	}

	/** Clamp health to the current maximum. */
	public static void capHealth(LivingEntity entity) {
		if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
	}

	/** The items patched in any of these inventories, by identity. */
	public static Set<Item> patchedIn(List<? extends Player> players) {
		// An identity set, matching the identity-keyed item maps.
		Set<Item> out = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Player player : players) {
			Inventory inventory = player.getInventory();
			// Every container slot is scanned, covering armor and offhand as well as the main
			// inventory.
			for (int index = 0; index < inventory.getContainerSize(); index++) {
				Item item = inventory.getItem(index).getItem();
				if (FieldPatch.patched(item)) out.add(item);
			}
		}
		return out;
	}

	/** Rebuild every stack whose item was patched before, or is patched now. */
	public static void rebuild(Inventory inventory, Set<Item> before) {
		for (int index = 0; index < inventory.getContainerSize(); index++) {
			ItemStack stack = inventory.getItem(index);
			// Empty stacks are skipped; a stack is replaced only when its item's patch state may
			// have changed.
			if (!stack.isEmpty() && (before.contains(stack.getItem()) || FieldPatch.patched(stack.getItem()))) inventory.setItem(index, fresh(stack));
		}
	}

	/** A new stack with the same item, count and component patch, built on the item's current components. */
	private static ItemStack fresh(ItemStack stack) {
		// Rebuilding from the holder picks up the item's current prototype components, with the
		// stack's own patch applied on top.
		return new ItemStack(stack.typeHolder(), stack.getCount(), stack.getComponentsPatch());
	}

	/** The attribute holder a name refers to, or null. Found holders are cached. */
	public static Holder<Attribute> holder(String name) {
		Holder<Attribute> cached = HOLDERS.get(name);
		if (cached != null) return cached;
		// Names that Attrs cannot turn into an id give null without touching the registry.
		Identifier id = Attrs.id(name);
		if (id == null) return null;
		Holder<Attribute> found = BuiltInRegistries.ATTRIBUTE.get(ResourceKey.create(Registries.ATTRIBUTE, id)).orElse(null);
		// Misses are not cached, so an attribute registered later can still be found.
		if (found != null) HOLDERS.put(name, found);
		return found;
	}

	/** A living entity's attribute instance by attribute name. */
	static AttributeInstance instance(LivingEntity entity, String name) {
		Holder<Attribute> attribute = holder(name);
		return attribute == null ? null : entity.getAttribute(attribute);
	}

	/** An attribute's player base value, or its default. Cached. */
	public static double base(String name) {
		// The player's default value is used when players have the attribute; otherwise the
		// attribute's own default.
		return BASES.computeIfAbsent(name, key -> {
			Holder<Attribute> attribute = holder(key);
			if (attribute == null) return 0d;
			AttributeSupplier player = DefaultAttributes.getSupplier(EntityTypes.PLAYER);
			return player.hasAttribute(attribute) ? player.getBaseValue(attribute) : attribute.value().getDefaultValue();
		});
	}

	/** The vanilla operation for a stat line op. */
	public static AttributeModifier.Operation operation(StatLine.Op op) {
		// Each stat op maps to one vanilla operation; the switch covers all three.
		return switch (op) {
			case ADD -> AttributeModifier.Operation.ADD_VALUE;
			case MULTIPLY_BASE -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
			case MULTIPLY_TOTAL -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
		};
	}

	/** The slot an armor item is worn in, or empty, so a slot = auto rule resolves. */
	static String worn(Item item) {
		// Non-armor items give "", leaving a slot = auto rule with no worn slot to resolve to.
		return Gear.armor(item.components()) ? Gear.slot(item.components()) : "";
	}

	/**
	 * The entry list the rules make of this stack's modifiers, or null to leave it alone. Only items a rule matched are touched,
	 * and results are cached per item by input list and rule mask.
	 */
	public static List<ItemAttributeModifiers.Entry> modify(ItemStack stack, List<ItemAttributeModifiers.Entry> entries) {
		// Calls with no source component, so no component object is built for the list form.
		Modified done = modified(stack, entries, null);
		return done == null ? null : done.output();
	}

	/** The component form of the same change; the input comes back unchanged when no rule applies. */
	public static ItemAttributeModifiers modify(ItemStack stack, ItemAttributeModifiers modifiers) {
		// On a cache hit the same component object comes back each time.
		Modified done = modified(stack, modifiers.modifiers(), modifiers);
		if (done == null) return modifiers;
		ItemAttributeModifiers kept = done.component();
		return kept != null ? kept : new ItemAttributeModifiers(done.output());
	}

	private static Modified modified(ItemStack stack, List<ItemAttributeModifiers.Entry> entries, ItemAttributeModifiers source) {
		Compiled compiled = current();
		// Nothing happens when no item has attribute rules or rules are off on this thread.
		if (compiled.attributes().isEmpty() || OFF.get()) return null;
		Item item = stack.getItem();
		List<Step> steps = compiled.attributes().get(item);
		if (steps == null) return null;
		// Stack conditions pick which steps apply; the mask of passing steps keys the cache.
		Gate gate = compiled.gates().get(item);
		// Items with no gate skip the component scan and the enchantment check entirely.
		Set<String> present = gate == null ? Set.of() : present(stack, gate);
		boolean enchanted = gate != null && stack.isEnchanted();
		// Without a gate every step is unconditional, so mask 0 gives one cache key per input
		// list.
		long mask = gate == null ? 0 : mask(steps, present, enchanted);
		Map<Input, Modified> kept = compiled.modified().get(item);
		// Input compares its entry list by content and its mask by value; a negative mask bypasses
		// the cache.
		Modified done = kept == null || mask < 0 ? null : kept.get(new Input(entries, mask));
		if (done != null) return seen(done);
		List<Step> live = gate == null ? steps : live(steps, present, enchanted);
		// When no step's stack conditions pass, the stack is left alone.
		if (live.isEmpty()) return null;
		List<StatLine> lines = new ArrayList<>(entries.size());
		for (ItemAttributeModifiers.Entry entry : entries) lines.add(Reader.line(entry));
		// RuleMath gets the base value lookup, the worn slot for auto rules and the item's id.
		List<StatLine> out = RuleMath.apply(lines, live, RuleEngine::base, worn(item), compiled.ids().get(item), null);
		List<ItemAttributeModifiers.Entry> result = new ArrayList<>(out.size());
		for (StatLine line : out) {
			// Lines whose attribute name resolves to no holder are dropped; an unknown slot falls
			// back to ANY.
			Holder<Attribute> attribute = holder(line.attribute());
			if (attribute != null) result.add(new ItemAttributeModifiers.Entry(attribute, new AttributeModifier(Identifier.parse(line.modifierId()), line.amount(),
				operation(line.op())), GROUPS.getOrDefault(line.slot(), EquipmentSlotGroup.ANY)));
		}
		List<ItemAttributeModifiers.Entry> output = List.copyOf(result);
		// The input list is copied so the cache key cannot change if the caller's list does.
		Modified next = new Modified(List.copyOf(entries), out, output, source == null ? null : new ItemAttributeModifiers(output));
		if (mask >= 0) {
			Map<Input, Modified> into = compiled.modified().computeIfAbsent(item, k -> new ConcurrentHashMap<>());
			// When the ninth distinct input arrives, the eight older entries are cleared and only
			// the new one is kept.
			if (into.size() >= KEPT_INPUTS) into.clear(); // keep the cache small
			into.put(new Input(next.input(), mask), next);
		}
		return seen(next);
	}

	/** One bit per step whose stack conditions pass, or -1 when there are too many steps to fit. */
	private static long mask(List<Step> steps, Set<String> present, boolean enchanted) {
		// At most 63 steps fit, keeping the sign bit clear so -1 stays free to mean "too many".
		if (steps.size() > Long.SIZE - 1) return -1;
		long out = 0;
		// Bit i is set when step i passes; if steps 0 and 2 pass, the mask is 0b101, or 5.
		for (int index = 0; index < steps.size(); index++) if (passes(steps.get(index), present, enchanted)) out |= 1L << index;
		return out;
	}

	/**
	 * Keeps passing steps in their compiled order.
	 */
	private static List<Step> live(List<Step> steps, Set<String> present, boolean enchanted) {
		List<Step> out = new ArrayList<>();
		for (Step step : steps) if (passes(step, present, enchanted)) out.add(step);
		return out;
	}

	/**
	 * Steps without stack conditions always pass.
	 */
	private static boolean passes(Step step, Set<String> present, boolean enchanted) {
		Rules.Select select = step.rule().select();
		return !select.needsStack() || select.testStack(present, enchanted);
	}

	/** The gate's components this stack has. */
	private static Set<String> present(ItemStack stack, Gate gate) {
		// Stays the shared empty set until a component is found, so stacks with none allocate
		// nothing.
		Set<String> out = Set.of();
		for (int index = 0; index < gate.types().size(); index++) {
			// names and types are parallel lists, so the same index gives a type and the name it
			// was listed under.
			if (!stack.has(gate.types().get(index))) continue;
			if (out.isEmpty()) out = new HashSet<>();
			out.add(gate.names().get(index));
		}
		return out;
	}

	/** The stack components each item's conditional attribute rules check, for items that have such rules. */
	private static Map<Item, Gate> gates(Map<Item, List<Step>> attributes) {
		Map<Item, Gate> out = new IdentityHashMap<>();
		attributes.forEach((item, steps) -> {
			// Ordered and deduplicated, so a component named by several steps is checked once.
			Set<String> wanted = new LinkedHashSet<>();
			boolean stack = false;
			for (Step step : steps) {
				if (!step.rule().select().needsStack()) continue;
				stack = true;
				// The except chain is walked too, since its stack components also decide whether
				// the step passes.
				for (Rules.Select at = step.rule().select(); at != null; at = at.except()) wanted.addAll(at.stackComponents());
			}
			// Items whose attribute steps have no stack conditions get no gate.
			if (!stack) return;
			List<String> names = new ArrayList<>();
			List<DataComponentType<?>> types = new ArrayList<>();
			for (String name : wanted) {
				DataComponentType<?> type = component(name);
				// Names that are not registered component types are left out of the gate.
				if (type == null) continue;
				names.add(name);
				types.add(type);
			}
			out.put(item, new Gate(List.copyOf(names), List.copyOf(types)));
		});
		return Collections.unmodifiableMap(out);
	}

	private static DataComponentType<?> component(String name) {
		// Only ids that round-trip exactly count: "custom_data" parses to "minecraft:custom_data",
		// differs from its text, and is stored as empty.
		return COMPONENTS.computeIfAbsent(name, key -> {
			Identifier id = Identifier.tryParse(key);
			return id == null || !id.toString().equals(key) ? Optional.empty() : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(id);
		}).orElse(null);
	}

	/** Whether any rule changes this item's curio modifiers. */
	public static boolean curioRules(Item item) {
		return current().curios().containsKey(item);
	}

	/**
	 * The lines of a curio in one slot after its curio rules, or null when no rule reaches that slot. A step aimed at
	 * "curio" reaches every slot and one aimed at "curio:SLOT" only that slot, as Preview shows them.
	 */
	public static List<StatLine> modifyCurio(ItemStack stack, String slot, List<StatLine> lines) {
		Compiled compiled = current();
		List<Step> steps = OFF.get() ? null : compiled.curios().get(stack.getItem());
		if (steps == null) return null;
		String at = "curio:" + slot;
		List<Step> here = Preview.curioSteps(steps, at);
		return here.isEmpty() ? null : RuleMath.apply(lines, here, RuleEngine::base, at, compiled.ids().get(stack.getItem()), null);
	}

	/** Records the computed lines for a thread that is watching. */
	private static Modified seen(Modified modified) {
		// Writes only while this thread is watching; cache hits are recorded too.
		if (LAST.get() != null) LAST.set(modified.lines());
		return modified;
	}

	/** The lines the rules produced while read ran on this thread, or null if none were produced. */
	static List<StatLine> watch(Runnable read) {
		// Setting the marker switches recording on for this thread until the finally removes it.
		LAST.set(WAITING);
		try {
			read.run();
			// If several modifier computations ran, the lines of the last one are returned.
			List<StatLine> ours = LAST.get();
			return ours == WAITING ? null : ours;
		} finally {
			LAST.remove();
		}
	}

	/** Tooltip lines after this item's tooltip rules, or null to leave the tooltip alone. */
	public static <T> List<T> tooltip(ItemStack stack, List<T> lines, Function<T, String> text, Function<String, T> make) {
		Compiled compiled = current();
		// An empty tooltip map or an item with no tooltip steps returns null, leaving the tooltip
		// untouched.
		if (compiled.tooltips().isEmpty()) return null;
		List<Step> steps = compiled.tooltips().get(stack.getItem());
		if (steps == null) return null;
		List<Rules.Change> changes = new ArrayList<>(steps.size());
		for (Step step : steps) changes.add(step.change());
		// Only the changes are passed; text and make let Tooltips read and build lines of any type
		// T.
		return Tooltips.apply(lines, changes, text, make);
	}
}
