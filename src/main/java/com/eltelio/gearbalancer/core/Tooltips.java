/*
 * Applies tooltip changes in order to a copy of the lines, so each change sees the result of the
 * ones before it and the input list stays as it was. Callers pass text to read a line as a string
 * and make to build a line from a change's text.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Applies tooltip edits to display lines.
 */
public final class Tooltips {
    private Tooltips() {
    }

    /**
     * The display lines after the edits. Generic over the line type so text components and
     * plain strings share one code path. Non-tooltip changes are skipped.
     */
    public static <T> List<T> apply(final List<T> lines, final List<Rules.Change> changes, final Function<T, String> text, final Function<String, T> make) {
        final List<T> out = new ArrayList<>(lines);
        for (final Rules.Change change : changes) {
            if (!change.isTooltip()) continue;
            switch (change.op()) {
                case "add" -> {
                    final int at = change.line() < 0 ? out.size() : Math.max(1, Math.min(out.size(), change.line()));
                    out.add(at, make.apply(change.text()));
                }
                case "remove" -> {
                    // Line 0 is the name and is never removed or replaced.
                    for (int index = out.size() - 1; index >= 1; index--) {
                        if (change.match().matcher(text.apply(out.get(index))).find()) out.remove(index);
                    }
                }
                case "replace" -> {
                    for (int index = 1; index < out.size(); index++) {
                        if (change.match().matcher(text.apply(out.get(index))).find()) {
                            // Every matching line is replaced, not only the first.
                            out.set(index, make.apply(change.text()));
                        }
                    }
                }
                default -> {
                }
            }
        }
        return out;
    }
}
