/*
 * Holds Forge event handlers grouped by hook kind and adds them to or removes them from the game
 * bus as Hooks reports state changes. `when` only records a handler; nothing is subscribed until
 * `start` installs the toggle callback and a kind turns active.
 */
package com.eltelio.gearbalancer.forge;

import com.eltelio.gearbalancer.rules.Hooks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * A handler is subscribed only while its hook kind is active, and unsubscribed when the kind goes inactive.
 */
final class ForgeListeners {
    private ForgeListeners() {}

    /**
     * `remove` unregisters by the same `body` object that `add` passed in, so a handler must keep
     * one Consumer instance for both calls.
     */
    private record Listener<T extends Event>(EventPriority priority, Class<T> type, Consumer<T> body) {
        void add() {
            // The false argument means this handler does not receive cancelled events.
            MinecraftForge.EVENT_BUS.addListener(this.priority, false, this.type, this.body);
        }

        void remove() {
            MinecraftForge.EVENT_BUS.unregister(this.body);
        }
    }

    /**
     * Kinds that never had a handler registered have no entry here.
     */
    private static final Map<Hooks.Kind, List<Listener<?>>> LISTENERS = new EnumMap<>(Hooks.Kind.class);

    static <T extends Event> void when(Hooks.Kind kind, Class<T> type, Consumer<T> body) {
        // Handlers registered without a priority run at NORMAL.
        when(kind, EventPriority.NORMAL, type, body);
    }

    static <T extends Event> void when(Hooks.Kind kind, EventPriority priority, Class<T> type, Consumer<T> body) {
        LISTENERS.computeIfAbsent(kind, k -> new ArrayList<>()).add(new Listener<>(priority, type, body));
    }

    /** Follows every change of a hook kind's state from here on. */
    static void start() {
        Hooks.toggle((kind, active) -> {
            // A toggle for a kind with no handlers does nothing.
            for (Listener<?> listener : LISTENERS.getOrDefault(kind, List.of())) {
                if (active) {
                    listener.add();
                } else {
                    listener.remove();
                }
            }
        });
    }
}
