/*
 * Shows check progress that is read from CheckRunner on every frame. It draws a title, a progress
 * line and a 200-pixel bar filled in proportion to checked over total. The cancel button only asks
 * CheckRunner to stop. The runner's next tick then reaches DONE and replaces this screen with the
 * result screen. Escape is disabled and the screen does not pause the game.
 */
package com.eltelio.gearbalancer.client.check;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shown while the check runs. Pausing is off so the integrated server keeps advancing. */
final class CheckScreen extends Screen {

  CheckScreen() {
    super(Component.translatable("gear_balancer.check.title"));
  }

  @Override
  protected void init() {
    // The button does not close the screen itself; CheckRunner.finish() swaps it out on the
    // following tick.
    this.addRenderableWidget(
        Button.builder(Component.translatable("gear_balancer.cancel"), b -> CheckRunner.cancel())
            .bounds(this.width / 2 - 60, this.height / 2 + 30, 120, 20)
            .build());
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
    super.extractRenderState(g, mouseX, mouseY, partial);
    int cx = this.width / 2;
    int cy = this.height / 2;
    g.centeredText(this.font, this.title, cx, cy - 30, -1);

    // Each call reads the volatile run separately, so the two numbers can come from slightly
    // different moments; a total of 0 means no run has been published yet.
    int done = CheckRunner.checked();
    int total = CheckRunner.total();
    Component line = total == 0
        ? Component.translatable("gear_balancer.check.starting")
        : Component.translatable("gear_balancer.check.progress", done, total);
    g.centeredText(this.font, line, cx, cy - 12, 0xFFC0C0C0);

    int bar = 200;
    g.fill(cx - bar / 2, cy + 4, cx + bar / 2, cy + 10, 0xFF303030);
    if (total > 0) {
      // Multiplying before dividing keeps integer precision; for example 30 of 120 gives 200 * 30
      // / 120 = 50 pixels filled.
      g.fill(cx - bar / 2, cy + 4, cx - bar / 2 + bar * done / total, cy + 10, 0xFF6FB7FF);
    }
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public boolean shouldCloseOnEsc() {
    // Only the cancel button ends the check.
    return false;
  }
}
