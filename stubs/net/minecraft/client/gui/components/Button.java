/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A button that runs its action when pressed while active. */
public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void onPress() { if (active && visible) onPress.onPress(this); }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public Button build() { return new Button(x, y, width, height, message, onPress); }
    }
}
