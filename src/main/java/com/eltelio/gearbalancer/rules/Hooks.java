/*
 * Holds an on/off flag for each hook kind and reports every change to a single listener. refresh
 * derives the rule-driven flags from the current ServerRules. Writes are synchronized and swap in
 * a fresh copy of the volatile array, so on() reads without locking. A listener installed with
 * toggle is told at once about every hook that is already on.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.scan.WornRun;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Tracks which hooks the current rules need and tells a listener whenever one
 * turns on or off, so unused hooks stay quiet.
 */
public final class Hooks {
    public enum Kind {
        SERVER_TICK,
        ATTRIBUTES,
        CURIOS,
        TOOLTIPS,
        MINING,
        CHUNKS,
        MOBS,
        VILLAGERS,
        HURT,
        TOOLS,
        CLIENT_TICK,
        KEYS
    }

    /**
     * Published copy-on-write and never changed after it is assigned, so a reader always sees one
     * consistent set of flags.
     */
    private static volatile boolean[] on = new boolean[Kind.values().length];
    /**
     * Does nothing until toggle installs a listener.
     */
    private static BiConsumer<Kind, Boolean> toggle = (kind, active) -> { };

    private Hooks() {
    }

    public static boolean on(Kind kind) {
        return on[kind.ordinal()];
    }

    public static synchronized void toggle(BiConsumer<Kind, Boolean> next) {
        toggle = next;
        for (Kind kind : Kind.values()) if (on(kind)) next.accept(kind, true);
    }

    public static synchronized void set(Kind kind, boolean active) {
        // Calls that change nothing return here, so the listener only hears real transitions.
        if (on(kind) == active) return;
        boolean[] next = on.clone();
        next[kind.ordinal()] = active;
        on = next;
        toggle.accept(kind, active);
    }

    /**
     * Turns a hook off when it is on and the idle check says it has no work.
     * Waking it again is {@link #set}.
     */
    public static synchronized void sleepIf(Kind kind, BooleanSupplier idle) {
        if (on(kind) && idle.getAsBoolean()) set(kind, false);
    }

    /**
     * Recomputes every rule-driven hook from the live rules.
     */
    public static synchronized void refresh() {
        ServerRules live = ServerRules.current();
        // Each flag below is recomputed from scratch. Because set() ignores unchanged values, only
        // the flags that actually flip reach the listener.
        RuleEngine.Compiled compiled = live.compiled;
        Removal.Sets sets = live.removal.sets;
        set(Kind.ATTRIBUTES, !compiled.attributes().isEmpty());
        set(Kind.CURIOS, !compiled.curios().isEmpty());
        set(Kind.TOOLTIPS, !compiled.tooltips().isEmpty());
        set(Kind.HURT, compiled.trident());
        set(Kind.TOOLS, compiled.tools());
        set(Kind.MINING, WorldRules.mining());
        set(Kind.CHUNKS, WorldRules.replacesBlocks());
        set(Kind.VILLAGERS, !sets.removed().isEmpty());
        set(Kind.MOBS, !sets.mobs().isEmpty() || !sets.mobLimits().isEmpty()
                || !live.mobs.rules().isEmpty() || compiled.arrows() || live.mobData);
        // Link rules and injections also need the tick.
        set(Kind.SERVER_TICK, WornRun.running()
                || !sets.purged().isEmpty() || !sets.itemLimits().isEmpty()
                || !sets.mobLimits().isEmpty() || LinkRunner.active(live));
    }
}
