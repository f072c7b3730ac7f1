/*
 * Builds chart points from entries and sets aside, with a reason, the entries that lack a number
 * or cannot go on a log axis. middles takes a per-group median of y on a log scale. far uses those
 * medians to flag points whose y is a large multiple or fraction of their group's median. best and
 * hits stand apart: one picks an entry's highest known stat, the other counts the hits needed to
 * use up a health pool.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Points for a chart of two stats. Entries that cannot be placed are set aside
 * in the tray with a reason.
 */
public final class Plot {
	public record Point(Entry entry, double x, double y, boolean hollow) {}
	public record Tray(Entry entry, String reason) {}
	/** One thing standing far from the middle of its own group */
	public record Far(String group, double middle, double times) {}
	public static final String NO_NUMBER = "no_number";
	public static final String NOT_POSITIVE = "not_positive";

	public final String xKey, yKey;
	public final List<Point> points = new ArrayList<>();
	public final List<Tray> tray = new ArrayList<>();

	private Plot(String xKey, String yKey) {
		this.xKey = xKey;
		this.yKey = yKey;
	}

	/** The plain case: both stats read from the entry by key */
	public static Plot of(Collection<Entry> entries, String xKey, String yKey, boolean logX, boolean logY) {
		// An entry counts as relevant when it has either key, so one that has only one of the two
		// lands in the tray as no_number.
		return of(entries, xKey, yKey, entry -> entry.stat(xKey), entry -> entry.stat(yKey),
				entry -> entry.has(xKey) || entry.has(yKey), logX, logY);
	}

	/**
	 * Plots the entries that pass {@code relevant}, reading each axis with its
	 * own reader. A point is hollow unless both stats and the entry are exact.
	 */
	public static Plot of(Collection<Entry> entries, String xKey, String yKey,
			Function<Entry, Stat> xStat, Function<Entry, Stat> yStat,
			Predicate<Entry> relevant, boolean logX, boolean logY) {
		var plot = new Plot(xKey, yKey);
		for (var e : entries) {
			if (!relevant.test(e)) continue;
			var x = xStat.apply(e);
			var y = yStat.apply(e);
			if (x.known() && y.known()) {
				// Log axes cannot show zero or negative values, so such entries go to the tray
				// instead.
				if ((logX && x.value() <= 0) || (logY && y.value() <= 0)) {
					plot.tray.add(new Tray(e, NOT_POSITIVE));
					continue;
				}
				boolean hollow = x.confidence() != Confidence.EXACT
						|| y.confidence() != Confidence.EXACT
						|| e.overall != Confidence.EXACT;
				plot.points.add(new Point(e, x.value(), y.value(), hollow));
			} else {
				plot.tray.add(new Tray(e, NO_NUMBER));
			}
		}
		return plot;
	}

	public List<Double> xs() { return points.stream().map(Point::x).toList(); }
	public List<Double> ys() { return points.stream().map(Point::y).toList(); }

	/** The median of y, taken on a log scale, within each named group of at least {@code smallest}. */
	public static Map<String, Double> middles(List<Point> points,
			Function<Entry, String> group, int smallest) {
		var bucket = new HashMap<String, List<Double>>();
		for (var p : points) {
			var g = group.apply(p.entry());
			// Points with no group, or a y that is not positive, are skipped because the log is
			// undefined there.
			if (g == null || g.isEmpty() || p.y() <= 0) continue;
			bucket.computeIfAbsent(g, k -> new ArrayList<>()).add(Math.log(p.y()));
		}
		var out = new HashMap<String, Double>();
		bucket.forEach((g, values) -> {
			// Groups with fewer than smallest points get no middle, so far never flags their
			// points.
			if (values.size() < smallest) return;
			values.sort(Double::compare);
			int n = values.size();
			// Example: y values 1, 4 and 16 give a median log of log 4, so the middle is 4. For 1
			// and 4, the logs average to give exp(log 4 / 2) = 2, the geometric mean rather than
			// 2.5.
			double median = n % 2 == 1 ? values.get(n / 2)
					: (values.get(n / 2 - 1) + values.get(n / 2)) / 2;
			out.put(g, Math.exp(median));
		});
		return out;
	}

	/**
	 * The points whose y is at least {@code limit} times above or below the
	 * middle of their own group, keyed by entry key.
	 */
	public static Map<String, Far> far(List<Point> points,
			Function<Entry, String> group, int smallest, double limit) {
		return far(points, group, middles(points, group, smallest), limit);
	}

	/** As above, using middles already taken rather than taking them again */
	public static Map<String, Far> far(List<Point> points,
			Function<Entry, String> group,
			Map<String, Double> middles, double limit) {
		var out = new HashMap<String, Far>();
		for (var p : points) {
			var g = group.apply(p.entry());
			var middle = g == null ? null : middles.get(g);
			if (middle == null || p.y() <= 0) continue;
			double factor = p.y() / middle;
			// Example: with limit 3 and middle 10, y = 30 (factor 3) and y = 3 (factor 0.3, under
			// 1/3) are both flagged. If two points share an entry key, the later one replaces the
			// earlier.
			if (factor >= limit || factor <= 1 / limit)
				out.put(p.entry().key(), new Far(g, middle, factor));
		}
		return out;
	}

	/** The highest known stat among the keys the entry has */
	public static Stat best(Entry entry, List<String> keys) {
		var best = Stat.MISSING;
		boolean any = false;
		for (var key : keys) {
			if (!entry.has(key)) continue;
			any = true;
			var s = entry.stat(key);
			if (s.known() && (!best.known() || s.value() > best.value())) best = s;
		}
		// MISSING means the entry has none of the keys. An unknown stat tagged no_number means it
		// has at least one key, but none holds a known value.
		return (any && !best.known()) ? Stat.unknown(NO_NUMBER) : best;
	}

	/** The hits a weapon needs to go through a mob's health, -1 when either is not positive */
	public static int hits(double health, double damage) {
		// The negated comparisons also treat NaN as not positive.
		if (!(damage > 0) || !(health > 0)) return -1;
		// The 1e-9 stops rounding error from adding a hit: 20 health at 5 damage gives exactly 4,
		// and a quotient a hair above 4 also gives 4. 21 health at 5 damage gives 4.2, which
		// rounds up to 5.
		return (int) Math.ceil(health / damage - 1e-9);
	}
}
