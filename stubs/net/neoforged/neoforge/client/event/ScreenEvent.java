/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

/** Events about a screen. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        public List<GuiEventListener> getListenersList() { return List.copyOf(getScreen().children()); }
        public void addListener(GuiEventListener listener) { getScreen().children().add((AbstractWidget) listener); }

        /** After the screen laid out its widgets. */
        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }
}
