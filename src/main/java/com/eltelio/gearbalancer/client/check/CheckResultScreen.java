/*
 * Shows the outcome of a player check as a title and a wrapped message, with one OK button centred
 * below them. Both the button and Escape lead to onClose, which always opens a new title screen
 * instead of returning to an earlier screen.
 */
package com.eltelio.gearbalancer.client.check;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Result of the player check. */
public final class CheckResultScreen extends Screen {

  private final Component message;

  CheckResultScreen(Component message) {
    super(Component.translatable("gear_balancer.check.title"));
    this.message = message;
  }

  @Override
  protected void init() {
    this.addRenderableWidget(
        Button.builder(Component.translatable("gear_balancer.ok"), b -> this.onClose())
            .bounds(this.width / 2 - 60, this.height / 2 + 30, 120, 20)
            .build());
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
    super.extractRenderState(g, mouseX, mouseY, partial);
    // The title sits 40 pixels above the centre, and -1 is opaque white in ARGB.
    g.centeredText(this.font, this.title, this.width / 2, this.height / 2 - 40, -1);
    int y = this.height / 2 - 20;
    // The message is wrapped to 300 pixels with 12 pixels per line, starting 20 above the centre,
    // so up to four lines stay clear of the button at centre plus 30.
    for (FormattedCharSequence line : this.font.split(this.message, 300)) {
      g.centeredText(this.font, line, this.width / 2, y, 0xFFC0C0C0);
      y += 12;
    }
  }

  @Override
  public void onClose() {
    // Replacing the screen rather than calling the default close means the check result never
    // returns to the check world or its progress screen.
    this.minecraft.gui.setScreen(new TitleScreen());
  }
}
