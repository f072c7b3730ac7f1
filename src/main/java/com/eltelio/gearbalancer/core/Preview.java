/*
 * Works out what item rules would turn an entry into, without changing the entry passed in. The
 * steps overloads pick the steps of matching rules in rule order. They either build the steps
 * fresh or take them from the list made by build, which must line up index for index with the
 * rules, and they can be narrowed by an Index. apply copies the entry and replays three kinds of
 * step from the bare values: attribute steps, curio steps per slot, and field steps. It then makes
 * durability and stack size agree.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * Steps matched against things, and steps turned into previewed numbers.
 */
public final class Preview {
	private Preview() {}

	/** The steps the matching rules make, in rule order; rules that need a stack are left out. */
	public static List<RuleMath.Step> steps(List<Rules.Rule> rules, Rules.Facts facts) {
		var out = new ArrayList<RuleMath.Step>();
		for (var rule : rules)
			if (rule.select().test(facts) && !rule.select().needsStack()) out.addAll(RuleMath.steps(rule));
		return out;
	}

	/** The steps that were built once, in rule order, this is "steps" without the building. */
	public static List<RuleMath.Step> steps(List<Rules.Rule> rules, List<List<RuleMath.Step>> built,
			Rules.Facts facts) {
		var out = new ArrayList<RuleMath.Step>();
		for (int i = 0; i < rules.size(); i++) {
			var rule = rules.get(i);
			if (!rule.select().test(facts) || rule.select().needsStack()) continue;
			// built.get(i) must be the steps of rules.get(i).
			out.addAll(built.get(i));
		}
		return out;
	}

	/** As above, walking only the rules the index says could match the thing's id. */
	public static List<RuleMath.Step> steps(List<Rules.Rule> rules, List<List<RuleMath.Step>> built, Index index,
			Rules.Facts facts) {
		var out = new ArrayList<RuleMath.Step>();
		// The index narrows only by id. Each candidate is still tested in full, as in the
		// overloads above.
		for (int at : index.candidates(facts.id())) {
			var rule = rules.get(at);
			if (!rule.select().test(facts) || rule.select().needsStack()) continue;
			out.addAll(built.get(at));
		}
		return out;
	}

	/**
	 * Which item rules could match a thing, by its id. Rules that list items are
	 * filed under each listed id; rules that list none are broad and tried for
	 * every id. Empty, mob, block and recipe selections are left out.
	 */
	public record Index(Map<String, int[]> byId, int[] broad) {
		public static Index of(List<Rules.Rule> rules) {
			var ids = new HashMap<String, List<Integer>>();
			var wide = new ArrayList<Integer>();
			for (int i = 0; i < rules.size(); i++) {
				var select = rules.get(i).select();
				// These selections go in neither list, so they are never candidates.
				if (select.empty() || select.mob() || select.block() || select.recipe()) continue;
				if (select.items().isEmpty()) wide.add(i);
				else for (var id : select.items()) ids.computeIfAbsent(id, k -> new ArrayList<>()).add(i);
			}
			var byId = new HashMap<String, int[]>();
			ids.forEach((id, list) -> byId.put(id, list.stream().mapToInt(Integer::intValue).toArray()));
			return new Index(byId, wide.stream().mapToInt(Integer::intValue).toArray());
		}

		/** The rules worth reading against a thing that has this id, merged in rule order */
		public int[] candidates(String id) {
			int[] named = byId.get(id);
			// With no rule naming the id, the broad array itself is returned rather than a copy.
			if (named == null) return broad;
			int[] out = new int[named.length + broad.length];
			int a = 0, b = 0, i = 0;
			// Merges two ascending index lists. Named [1, 5] and broad [0, 3] give [0, 1, 3, 5],
			// so steps come out in rule order. A rule goes to broad only when it lists no items,
			// so no index sits in both lists.
			while (a < named.length || b < broad.length) {
				if (b >= broad.length || (a < named.length && named[a] < broad[b])) out[i++] = named[a++];
				else out[i++] = broad[b++];
			}
			return out;
		}
	}

	/** Every rule's steps, built once, in rule order */
	public static List<List<RuleMath.Step>> build(List<Rules.Rule> rules) {
		var out = new ArrayList<List<RuleMath.Step>>(rules.size());
		for (var rule : rules) out.add(RuleMath.steps(rule));
		return out;
	}

	/** The plain fields that are reset to their bare values before steps run. */
	private static final List<String> PLAIN = plain();

	/**
	 * Built from fixed names plus the gun and mining field lists.
	 */
	private static List<String> plain() {
		var out = new ArrayList<String>(List.of("durability", "stack_size", "nutrition", "saturation",
				"fire_resistant"));
		out.addAll(Guns.FIELDS);
		out.addAll(List.of("arrow.base", "bow.scale", "trident.throw"));
		out.addAll(Tools.MINING);
		return List.copyOf(out);
	}

	/** The steps that reach one curio slot, each rewritten to that slot. */
	public static List<RuleMath.Step> curioSteps(List<RuleMath.Step> steps, String slot) {
		var here = new ArrayList<RuleMath.Step>();
		for (var step : steps) {
			var want = step.change().slot();
			// A step aimed at "curio" reaches every slot, while one aimed at a named slot
			// reaches only that slot. Each step is rewritten to the slot so the math works on
			// one slot at a time.
			if (!step.change().isField() && want != null
					&& (want.equals("curio") || want.equals(slot)))
				here.add(new RuleMath.Step(step.rule(), step.change().withSlot(slot), step.modifierId()));
		}
		return here;
	}

	/** The curio lines after the steps, applied per slot */
	private static List<StatLine> curios(Entry entry, List<RuleMath.Step> steps, ToDoubleFunction<String> base) {
		var start = entry.bareCurios();
		// With no bare curio lines, the current curio lines are returned unchanged in a new list.
		if (start.isEmpty()) return new ArrayList<>(entry.curios);
		var slots = new LinkedHashMap<String, List<StatLine>>();
		for (var line : start) slots.computeIfAbsent(line.slot(), k -> new ArrayList<>()).add(line);
		var out = new ArrayList<StatLine>();
		slots.forEach((slot, lines) -> {
			var here = curioSteps(steps, slot);
			var real = new ArrayList<StatLine>();
			// Placeholder lines with attribute "curio" are dropped before the math; a slot left
			// empty gets one back below.
			for (var line : lines) if (!line.attribute().equals("curio")) real.add(line);
			var next = here.isEmpty() ? real
					: RuleMath.apply(real, here, base, slot, entry.id, null);
			if (next.isEmpty()) {
				// Keep a placeholder line so the slot still shows.
				out.add(new StatLine(slot, "curio", StatLine.Op.ADD, 0, "gear_balancer:slot"));
			} else out.addAll(next);
		});
		return out;
	}

	/** What the matching rules would leave a thing as. */
	public static Entry apply(Entry entry, List<Rules.Rule> rules, Rules.Facts facts,
			ToDoubleFunction<String> base, String worn) {
		return apply(entry, steps(rules, facts), base, worn);
	}

	/** What the given steps would leave a thing as, starting from its bare values. */
	public static Entry apply(Entry entry, List<RuleMath.Step> steps,
			ToDoubleFunction<String> base, String worn) {
		var out = entry.copy();
		var attributeSteps = new ArrayList<RuleMath.Step>();
		for (var step : steps)
			if (!step.change().isField() && !step.change().slot().startsWith("curio")) attributeSteps.add(step);
		// Starting from the bare lines, not the current ones, keeps a second apply from stacking
		// on the first.
		out.after = RuleMath.apply(entry.bare(), attributeSteps, base, worn, entry.id, null);
		out.curios = curios(entry, steps, base);
		for (var key : PLAIN) {
			// Back to the bare values, so applying twice is applying once.
			var original = entry.barePlain(key);
			if (original != null) out.plain.put(key, original);
			else out.plain.remove(key);
		}
		// The tier is also reset to the bare one before field steps run.
		out.tier = entry.bareTier();
		for (var step : steps) {
			var c = step.change();
			if (!c.isField()) continue;
			if (Projectiles.is(c.field())) { Projectiles.preview(out.plain, c); continue; }
			if (Tools.is(c.field())) { Tools.preview(out, c); continue; }
			// Gun fields change only where present and where the gun's values are editable.
			if (Guns.FIELDS.contains(c.field())) {
				var current = out.plain.get(c.field());
				if (current != null && Guns.editable(out.plain))
					out.plain.put(c.field(), Guns.apply(c.field(), current, c));
				continue;
			}
			String field = switch (c.field()) {
				case "max_damage" -> "durability";
				case "max_stack_size" -> "stack_size";
				case "food.nutrition" -> "nutrition";
				case "food.saturation" -> "saturation";
				case "fire_resistant" -> "fire_resistant";
				default -> null;
			};
			if (field == null) {
				// Food as a whole is not modeled, so its numbers are dropped.
				if (c.field().equals("food")) { out.plain.remove("nutrition"); out.plain.remove("saturation"); }
				continue;
			}
			// A scaling step on a field the entry lacks is skipped, so scaling durability on a
			// thing with none creates none. Stack size and fire resistance are never skipped this
			// way and start from 1 and 0 instead.
			if (!out.plain.containsKey(field) && !field.equals("stack_size")
					&& !field.equals("fire_resistant") && RuleMath.scales(c)) continue;
			double current = out.plain.getOrDefault(field, field.equals("stack_size") ? 1.0 : 0.0);
			// Fire resistance skips the field math: remove gives 0, and any other op takes the
			// step's value directly.
			double applied = field.equals("fire_resistant")
					? (c.op().equals("remove") ? 0.0 : c.value())
					: RuleMath.field(current, c);
			// A NaN result, or fire resistance under one half, clears the field.
			if (Double.isNaN(applied) || (field.equals("fire_resistant") && applied < 0.5)) {
				out.plain.remove(field);
				continue;
			}
			// Only saturation keeps a fraction; the rest are whole numbers.
			out.plain.put(field, field.equals("saturation") ? applied : (double) Math.round(applied));
		}
		// Durability and stacking exclude each other: a stackable thing that only
		// gained durability from a step drops it, otherwise the stack size is one.
		if (out.plain.containsKey("durability")) {
			// Example: a bare stack-64 item that a step gave durability 100 loses the durability.
			// An item with bare durability keeps it and gets stack size 1, as does an item with no
			// stack size recorded.
			if (entry.barePlain("durability") == null
					&& out.plain.getOrDefault("stack_size", 1.0) > 1) out.plain.remove("durability");
			else out.plain.put("stack_size", 1.0);
		}
		return out;
	}
}
