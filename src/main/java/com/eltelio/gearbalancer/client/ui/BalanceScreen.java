/*
 * The mod's one screen: the gear table, charts, ranking, compare and details over the client's
 * Catalog, opened from the pause menu, the key or the command. It returns to the screen it was
 * opened from, or to the world when that is null.
 */
package com.eltelio.gearbalancer.client.ui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BalanceScreen extends Screen {
    private final Screen parent;

    public BalanceScreen(Screen parent) {
        super(Component.translatable("gear_balancer.title"));
        this.parent = parent;
    }
}
