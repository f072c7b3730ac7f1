/* Stand-in for Mod Menu's interface of this name (not served by any registry); only what the mod uses. */
package com.terraformersmc.modmenu.api;

/** The modmenu entrypoint: what opens when the mod's config button is pressed. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() { return parent -> null; }
}
