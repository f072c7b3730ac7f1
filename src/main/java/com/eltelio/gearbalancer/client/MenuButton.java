/*
 * Builds a pause-menu button that opens the balance screen, and picks the screen used as the mod's
 * config screen. pause finds the Options button by its translation key and tries to place the new
 * icon button just left of it. If that spot covers a visible widget, it moves the button right of
 * everything on the same row. The button is always added when placed but is inactive, with a red
 * line in its tooltip, when SyncClient says viewing is not allowed. config returns an alert screen
 * instead of the balance screen when there is no world or viewing is denied.
 */
package com.eltelio.gearbalancer.client;

import com.eltelio.gearbalancer.client.ui.BalanceScreen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * The icon button that opens the balance screen from the pause menu, and the screen offered as
 * the mod's config screen.
 */
public final class MenuButton {
    private static final Identifier ICON = Identifier.fromNamespaceAndPath("gear_balancer", "icon");

    /**
     * SIZE is the button's width and height in pixels, and GAP is the space between it and its
     * neighbour.
     */
    private static final int SIZE = 20;
    private static final int GAP = 4;

    private MenuButton() {
    }

    /**
     * Places the button beside the pause menu's Options button, found by its translation key, or
     * returns null when there is no pause menu, the button is turned off or Options is missing.
     */
    public static AbstractWidget pause(final Screen screen, final List<? extends GuiEventListener> children) {
        // Only the pause screen gets the button, and only while client.json's pause_menu_button is
        // true.
        if (!(screen instanceof PauseScreen) || !ClientSettings.get().pause_menu_button) {
            return null;
        }

        AbstractWidget options = null;
        for (final GuiEventListener child : children) {
            // The loop keeps the last widget whose message is the "menu.options" translation, so a
            // literal-text Options button is not found.
            if (child instanceof AbstractWidget widget && widget.getMessage().getContents() instanceof final TranslatableContents text
                        && text.getKey().equals("menu.options")) {
                    options = widget;
            }
        }
        if (options == null) {
            return null;
        }

        final boolean view = SyncClient.canView();
        // The third builder argument makes the button show only its 16x16 sprite; pressing it
        // opens the balance screen with the pause screen as its parent, so closing returns to the
        // menu.
        final SpriteIconButton button = SpriteIconButton
                .builder(Component.translatable("gear_balancer.title"), pressed -> Minecraft.getInstance().gui
                .setScreen(new BalanceScreen(screen)), true)
                .sprite(ICON, 16, 16)
                .width(SIZE)
                .build();

        // This centres the button on the Options row; for example, Options at y=100 with height 20
        // gives y=100, and height 24 gives y=102.
        final int y = options.getY() + (options.getHeight() - SIZE) / 2;
        // The first choice is directly left of Options; with Options at x=50 the button spans x=26
        // to 46.
        button.setPosition(options.getX() - GAP - SIZE, y);
        if (overlaps(button, children)) {
            // The spot left of Options is taken, so the button goes right of the widest visible
            // widget on the same row.
            int right = options.getX() + options.getWidth();
            for (final GuiEventListener child : children) {
                // A widget is on the row when its vertical span overlaps y to y+SIZE; hidden
                // widgets are ignored.
                if (child instanceof AbstractWidget widget && widget.visible && widget.getY() < y + SIZE
                            && widget.getY() + widget.getHeight() > y) {
                        right = Math.max(right, widget.getX() + widget.getWidth());
                }
            }
            // If a widget on the row ends at x=310, for example, the button goes at x=314.
            button.setPosition(right + GAP, y);
        }

        final MutableComponent tip = Component.translatable("gear_balancer.title").withStyle(ChatFormatting.YELLOW)
                .append("\n")
                .append(Component.translatable("gear_balancer.menu.tooltip").withStyle(ChatFormatting.WHITE));
        if (!view) {
            tip.append("\n").append(Component.translatable("gear_balancer.view.off").withStyle(ChatFormatting.RED));
        }

        // Inactive when the server does not allow viewing.
        button.setTooltip(Tooltip.create(tip));
        // The button is still added when viewing is denied, but disabled, so its tooltip can
        // explain why.
        button.active = view;
        return button;
    }

    /**
     * The balance screen, or an alert explaining why it cannot open: no world is loaded or
     * viewing is not allowed.
     */
    public static Screen config(final Screen parent) {
        final Minecraft game = Minecraft.getInstance();
        final Component title = Component.translatable("gear_balancer.title");
        // Both alerts return to the given parent when dismissed.
        if (game.level == null) {
            return new AlertScreen(() -> game.gui.setScreen(parent), title, Component.translatable("gear_balancer.menu.world"));
        }
        if (!SyncClient.canView()) {
            return new AlertScreen(() -> game.gui.setScreen(parent), title, Component.translatable("gear_balancer.view.off"));
        }
        return new BalanceScreen(parent);
    }

    /** Whether the button covers any visible widget. */
    private static boolean overlaps(final AbstractWidget button, final List<? extends GuiEventListener> children) {
        for (final GuiEventListener child : children) {
            // This is a rectangle intersection test with strict comparisons, so widgets that only
            // touch the button's edge do not count as overlapping.
            if (child instanceof AbstractWidget widget && widget.visible
                && widget.getX() < button.getX() + button.getWidth()
                && widget.getX() + widget.getWidth() > button.getX()
                && widget.getY() < button.getY() + button.getHeight()
                && widget.getY() + widget.getHeight() > button.getY()) {
                return true;
            }
        }
        return false;
    }
}
