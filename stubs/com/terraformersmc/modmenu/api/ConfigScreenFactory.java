/* Stand-in for Mod Menu's interface of this name (not served by any registry); only what the mod uses. */
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Builds the config screen over the mod list screen it returns to. */
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
