/*
 * Gives Mod Menu a factory built from MenuButton.config, which receives the parent screen Mod Menu
 * passes and returns the screen to open.
 */
package com.eltelio.gearbalancer.fabric;

import com.eltelio.gearbalancer.client.MenuButton;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu's config button opens the shared config screen. */
public final class ModMenuEntry implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return MenuButton::config;
    }
}
