/*
 * Works out what mob rules do to one mob. steps gathers, in rule order, the changes of every rule
 * whose selection is a mob selection and matches the mob's facts. apply runs those changes over
 * the mob's original attribute bases and explosion power. It returns only what the steps touched:
 * bases that were written, modifiers that were added, and an explosion power, which is null when
 * no step changed it. keepShare is a separate helper that rescales current health when max health
 * changes.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a rule's mob steps do to one mob, against the mob's original base values
 * and explosion power.
 */
public final class MobMath {
	/** A collected modifier: the attribute, the modifier id, its op and amount. */
	public record Modifier(String attribute, String id, StatLine.Op op, double amount) {}

	/** Everything steps do to the mob: base values, modifiers, explosion power. */
	public record Result(Map<String, Double> bases, List<Modifier> modifiers, Double explosion) {}

	private MobMath() {}

	/** The steps, in rule order, that the matching mob rules make. */
	public static List<RuleMath.Step> steps(List<Rules.Rule> rules, Rules.MobFacts facts) {
		var out = new ArrayList<RuleMath.Step>();
		// Each rule that passes adds all of its steps at once, so steps from one rule stay
		// together and rules keep their order.
		for (var rule : rules) if (rule.select().mob() && rule.select().testMob(facts)) out.addAll(RuleMath.steps(rule));
		return out;
	}

	/** Run steps over the mob's original bases and explosion power. */
	public static Result apply(Map<String, Double> originalBases, Double originalExplosion,
			List<RuleMath.Step> steps) {
		var bases = new LinkedHashMap<String, Double>();
		var modifiers = new ArrayList<Modifier>();
		Double explosion = null;
		for (var step : steps) {
			Rules.Change change = step.change();
			if (change.isField()) {
				// A mob has no item fields, so field steps other than explosion power are skipped.
				if (!"explosion_power".equals(change.field())) continue;
				// Explosion power chains from step to step: it starts from the value an earlier
				// step left, else from the original, else from 3 when the mob has none. Any
				// negative result becomes 0.
				double current = explosion != null ? explosion
						: originalExplosion == null ? 3 : originalExplosion;
				explosion = Math.max(0, RuleMath.field(current, change));
				continue;
			}
			String attribute = change.attribute();
			// Base ops also chain on the value an earlier step wrote. An attribute the mob lacks
			// starts at 0.0, so scale_base on it gives 0 and offset_base by 4 gives 4.
			double current = bases.containsKey(attribute) ? bases.get(attribute)
					: originalBases.getOrDefault(attribute, 0.0);
			switch (change.op()) {
				case "set_base" -> bases.put(attribute, change.value());
				case "scale_base" -> bases.put(attribute, current * change.value());
				case "offset_base" -> bases.put(attribute, current + change.value());
				// Modifier ops leave the bases alone and each adds its own entry tagged with the
				// step's modifier id, so two add steps on one attribute give two modifiers.
				case "add" -> modifiers.add(new Modifier(attribute, step.modifierId(), StatLine.Op.ADD, change.value()));
				case "multiply_base" -> modifiers.add(new Modifier(attribute, step.modifierId(),
						StatLine.Op.MULTIPLY_BASE, change.value()));
				case "multiply_total" -> modifiers.add(new Modifier(attribute, step.modifierId(),
						StatLine.Op.MULTIPLY_TOTAL, change.value()));
				// copy writes the current value only when no step has written this base yet. Any
				// op not listed here does nothing.
				case "copy" -> bases.putIfAbsent(attribute, current);
				default -> {}
			}
		}
		return new Result(bases, modifiers, explosion);
	}

	/**
	 * The health a mob keeps across a max-health change, as a share of the new
	 * max. A full bar stays full and half stays half, and what is alive stays
	 * alive with a small floor. If either max is not positive, the health is
	 * only clamped to the new max.
	 */
	public static double keepShare(double health, double oldMax, double newMax) {
		// The negated comparisons also send NaN maxes to the clamp. Example: health 10 of old max
		// 20 with new max 40 gives 10/20*40 = 20. Health 0.0001 of 100 with new max 1 gives
		// 0.000001, which is lifted to 0.001, so a living mob is not brought to zero.
		if (!(oldMax > 0) || !(newMax > 0)) return Math.min(health, Math.max(newMax, 0));
		return Math.max(Math.min(newMax, health / oldMax * newMax),
				health > 0 ? Math.min(newMax, 0.001) : 0);
	}
}
