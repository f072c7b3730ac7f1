/*
 * Graph helpers over maps from a node to the nodes it points at. loop finds one cycle by
 * depth-first search with a three-state mark shared across all start nodes. order collects a
 * depth-first post-order and reverses it, so nodes come before the nodes they point to. value
 * scales a number by a factor.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Dependency graph checks. */
public final class Links {
    private Links() {}

    /** Return one cycle, or nothing if the graph is acyclic. */
    public static List<String> loop(Map<String, List<String>> graph) {
        // Shared across every start, so each node is walked to completion once and later starts
        // skip it.
        Map<String, Integer> state = new HashMap<>(); // absent fresh, 1 walking, 2 done
        for (String start : graph.keySet()) {
            List<String> path = new ArrayList<>();
            List<String> found = visit(start, graph, state, path);
            if (!found.isEmpty()) return found;
        }
        return List.of();
    }

    private static List<String> visit(String node, Map<String, List<String>> graph, Map<String, Integer> state, List<String> path) {
        Integer mark = state.get(node);
        if (mark != null && mark == 2) return List.of();
        if (mark != null && mark == 1) { // back edge: slice the loop out of the walk so far
            // The cycle is the path from the repeated node onward, closed with that node again:
            // path [a,b,c] with edge c→b gives [b,c,b].
            List<String> cycle = new ArrayList<>(path.subList(path.indexOf(node), path.size()));
            cycle.add(node);
            return cycle;
        }
        state.put(node, 1);
        path.add(node);
        for (String next : graph.getOrDefault(node, List.of())) {
            List<String> found = visit(next, graph, state, path);
            if (!found.isEmpty()) return found;
        }
        // Popped and marked done on the way out, so the path only ever holds the current chain.
        path.remove(path.size() - 1);
        state.put(node, 2);
        return List.of();
    }

    /** Roots first, leaves last. */
    public static List<String> order(Map<String, List<String>> graph) {
        Set<String> done = new LinkedHashSet<>();
        // Each root gets a fresh walking set; a node already on it is skipped, which stops endless
        // recursion on cycles. Nodes inside a cycle then land in walk order.
        for (String node : graph.keySet()) place(node, graph, done, new LinkedHashSet<>());
        List<String> out = new ArrayList<>(done);
        // done holds leaves before the nodes that reach them; reversing puts roots first.
        Collections.reverse(out);
        return out;
    }

    private static void place(String node, Map<String, List<String>> graph, Set<String> done, Set<String> walking) {
        if (done.contains(node) || !walking.add(node)) return;
        for (String next : graph.getOrDefault(node, List.of())) place(next, graph, done, walking);
        done.add(node);
    }

    /** Scales a source value by a factor. */
    public static double value(double source, double factor) {
        return source * factor;
    }
}
