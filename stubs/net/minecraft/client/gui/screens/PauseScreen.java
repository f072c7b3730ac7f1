/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game menu over a world; its Options button is found by its translation key. */
public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.translatable("menu.game")); }

    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose()).bounds(width / 2 - 102, height / 4 + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {}).bounds(width / 2 - 102, height / 4 + 96, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"), b -> {}).bounds(width / 2 + 4, height / 4 + 96, 98, 20).build());
    }
}
