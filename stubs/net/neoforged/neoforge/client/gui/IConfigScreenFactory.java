/* Stand-in for NeoForge's interface of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Builds a mod's config screen over the mod list it returns to. */
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen parent);
}
