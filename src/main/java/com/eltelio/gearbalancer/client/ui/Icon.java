/*
 * Draws an item stack into a size-by-size square by scaling the standard 16-pixel item render, or draws
 * an outlined question mark when the stack is empty or its render throws. A shared Once gate
 * limits the failure warning to one per item name.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.Once;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/** Item icons resilient to a crashing stack: one bad item drawing "?" must never kill the frame. */
final class Icon {
    private Icon() {
    }

    private static final Once BROKEN = new Once();

    private static void unknown(Kit kit, int px, int py, int size) {
        kit.outline(px + 1, py + 1, size - 2, size - 2, Theme.strongLine);
        // The glyph is drawn only when the square is at least 9 pixels; a smaller square gets the
        // outline alone.
        if (size >= 9) {
            kit.graphics().text(kit.font(), "?", px + (size - 5) / 2, py + (size - 8) / 2, Theme.soft, false);
        }
    }

    /** Draws the stack scaled to {@code size}; an empty or failing stack draws a question mark instead. */
    static void drawStack(Kit kit, ItemStack stack, int px, int py, int size) {
        if (stack.isEmpty()) {
            unknown(kit, px, py, size);
            return;
        }
        GuiGraphicsExtractor g = kit.graphics();
        g.pose().pushMatrix();
        try {
            // Item renders are 16 pixels square, so size = 32 gives k = 2 and size = 8 gives k = 0.5.
            float k = size / 16f;
            g.pose().translate(px, py);
            g.pose().scale(k, k);
            g.item(stack, 0, 0);
        } catch (RuntimeException broken) {
            // Logged once per distinct item.
            if (BROKEN.first(stack.getItem().toString())) {
                Common.LOGGER.warn("Could not draw {}", stack.getItem(), broken);
            }
            // Drawn at 0,0 with size 16 because the pose is still translated and scaled, so the
            // marker fills the same square of that size.
            unknown(kit, 0, 0, 16);
        } finally {
            // Popping in finally keeps the pose stack balanced even when the item render throws.
            g.pose().popMatrix();
        }
    }
}
