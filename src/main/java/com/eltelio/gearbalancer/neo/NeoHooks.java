/*
 * Records event listeners by Hooks.Kind so a whole kind can be attached to or detached from the
 * NeoForge game bus. NeoHooks.when only stores a listener. The bus changes only inside the
 * callback that start gives to Hooks.toggle, which adds or removes every listener stored for the
 * toggled kind.
 */
package com.eltelio.gearbalancer.neo;

import com.eltelio.gearbalancer.rules.Hooks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

final class NeoHooks {

    private record Listener<T extends Event>(EventPriority priority, Class<T> type,
                                            Consumer<T> body) {
        /**
         * The false argument means the listener is not called for events that are already
         * cancelled.
         */
        void add() {
            NeoForge.EVENT_BUS.addListener(priority, false, type, body);
        }

        void remove() {
            // Unregisters by the same Consumer instance that add passed to the bus, so the body
            // reference must stay the one that was registered.
            NeoForge.EVENT_BUS.unregister(body);
        }
    }

    /**
     * An EnumMap with no locking. It is filled while the mod is being constructed.
     */
    private static final Map<Hooks.Kind, List<Listener<?>>> LISTENERS
            = new EnumMap<>(Hooks.Kind.class);

    private NeoHooks() {
    }

    static <T extends Event> void when(Hooks.Kind kind, Class<T> type,
                                       Consumer<T> body) {
        when(kind, EventPriority.NORMAL, type, body);
    }

    static <T extends Event> void when(Hooks.Kind kind, EventPriority priority,
                                       Class<T> type, Consumer<T> body) {
        LISTENERS.computeIfAbsent(kind, k -> new ArrayList<>())
                .add(new Listener<>(priority, type, body));
    }

    static void start() {
        Hooks.toggle((kind, active) -> {
            // A kind with no recorded listeners gets an empty list, so toggling it does nothing.
            for (Listener<?> listener : LISTENERS.getOrDefault(kind, List.of())) {
                if (active) listener.add();
                else listener.remove();
            }
        });
    }
}
