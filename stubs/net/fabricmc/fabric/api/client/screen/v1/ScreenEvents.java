/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(all -> (game, screen, width, height) -> all.forEach(each -> each.afterInit(game, screen, width, height)));

    public interface AfterInit { void afterInit(Minecraft game, Screen screen, int width, int height); }
}
