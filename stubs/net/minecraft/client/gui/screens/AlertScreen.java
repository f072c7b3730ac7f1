/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A message with one button that runs the given action. */
public class AlertScreen extends Screen {
    public final Component message;
    private final Runnable done;

    public AlertScreen(Runnable done, Component title, Component message) {
        super(title);
        this.done = done;
        this.message = message;
    }

    @Override protected void init() { addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> done.run()).bounds(width / 2 - 100, height / 2 + 40, 200, 20).build()); }
    @Override public void onClose() { done.run(); }
}
