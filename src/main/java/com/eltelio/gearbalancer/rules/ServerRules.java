/*
 * The rules and their runtime state for the running server, one holder per server run. start
 * publishes a fresh holder, stop drops it for an empty one, and open hands the loader the live
 * holder to write under the lock on ServerRules.class. A client with no server of its own opens a
 * holder the first time it loads the server's synced rules.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.sync.Sync;

/** What is loaded for the running server. */
public final class ServerRules {

    private static volatile ServerRules current = new ServerRules(true);

    /** True for the holder kept while no server runs. */
    private final boolean none;
    volatile RuleEngine.Compiled compiled = RuleEngine.Compiled.EMPTY;
    volatile MobRules.State mobs = MobRules.State.EMPTY;
    volatile boolean mobData;
    final Removal removal = new Removal();
    final WorldRules.State world = new WorldRules.State();
    final LinkRunner.State links = new LinkRunner.State();
    private final Sync.State sync = new Sync.State();

    private ServerRules(boolean none) {
        this.none = none;
    }

    /** The holder in force now; never null. */
    public static ServerRules current() {
        return current;
    }

    /** A server is starting: it gets a fresh holder. */
    public static synchronized void start() {
        current = new ServerRules(false);
        Hooks.refresh();
    }

    /** The server stopped: the removal counts taken since the last save are saved, then its rules and state are dropped. */
    public static synchronized void stop() {
        Removal.save();
        current = new ServerRules(true);
        Hooks.refresh();
        Removal.changed.run();
    }

    /** The holder a load writes into, made live when none was started. */
    static synchronized ServerRules open() {
        if (current.none) current = new ServerRules(false);
        return current;
    }

    /** True while no server runs and nothing has been loaded. */
    boolean empty() {
        return none;
    }

    /** The sync state of this run. */
    public Sync.State sync() {
        return sync;
    }
}
