/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A full-window screen with a title and the widgets its init adds; the widgets draw after the screen's own background. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }
    public List<AbstractWidget> children() { return widgets; }

    /** Called when the screen is shown or resized: the widgets are built again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = Font.DEFAULT;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {}
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        for (AbstractWidget widget : widgets) if (widget.visible) graphics.centeredText(font, widget.getMessage(), widget.getX() + widget.getWidth() / 2, widget.getY(), -1);
    }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.gui.setScreen(null); }
    public void removed() {}

    // Input: the defaults press a widget under a left click and close the screen on Escape (key 41).
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        for (AbstractWidget widget : widgets)
            if (event.button() == 0 && widget.isMouseOver(event.x(), event.y()) && widget instanceof Button button) { button.onPress(); return true; }
        return false;
    }
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public void mouseMoved(double x, double y) {}
    public boolean mouseScrolled(double x, double y, double sideways, double amount) { return false; }
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41 && shouldCloseOnEsc()) { onClose(); return true; }
        return false;
    }
    public boolean charTyped(CharacterEvent event) { return false; }
}
