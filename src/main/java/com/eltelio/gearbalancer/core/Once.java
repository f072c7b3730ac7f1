/*
 * Records names seen so far, so callers act only on a name's first appearance. Both methods lock
 * on the instance, so threads sharing one agree on which call came first.
 */
package com.eltelio.gearbalancer.core;

import java.util.HashSet;
import java.util.Set;

/** Takes a name once, for things that should happen only the first time. */
public final class Once {
	private final Set<String> seen = new HashSet<>();

	/** True the first time a name comes up, and only then. */
	public synchronized boolean first(String key) {
		return seen.add(key);
	}

	public synchronized int size() {
		return seen.size();
	}
}
