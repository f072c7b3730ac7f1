/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    /** The screen's own widget list, which a listener may add to. */
    public static List<AbstractWidget> getWidgets(Screen screen) { return screen.children(); }
}
