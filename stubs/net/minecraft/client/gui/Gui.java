/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** What the client shows over the world: the open screen and any loading overlay, in a window of a fixed scaled size. */
public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    public Object overlay;
    public int width = 960, height = 540;
    /** What the loader runs after a screen is laid out. */
    public final List<Consumer<Screen>> initListeners = new ArrayList<>();

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }
    public Object overlay() { return overlay; }

    /** Closes the open screen and shows the new one, laid out for the window. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen == null) return;
        screen.init(minecraft, width, height);
        initListeners.forEach(listener -> listener.accept(screen));
    }
}
