/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted for keyboard and mouse input. */
public abstract class InputEvent extends Event {
    /** A key pressed, repeated or released. */
    public static class Key extends InputEvent {
        private final int key;

        public Key(int key) { this.key = key; }

        public int getKey() { return key; }
    }

    public abstract static class MouseButton extends InputEvent {
        /** After a mouse button was handled. */
        public static class Post extends MouseButton {}
    }
}
