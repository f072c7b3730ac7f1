/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A button that shows a sprite, and its text only when not told to show the sprite alone. */
public class SpriteIconButton extends Button {
    public final Identifier sprite;

    SpriteIconButton(int width, int height, Component message, OnPress onPress, Identifier sprite) {
        super(0, 0, width, height, message, onPress);
        this.sprite = sprite;
    }

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) { return new Builder(message, onPress); }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private Identifier sprite;
        private int width = 150, height = 20;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder sprite(Identifier sprite, int spriteWidth, int spriteHeight) { this.sprite = sprite; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public SpriteIconButton build() { return new SpriteIconButton(width, height, message, onPress, sprite); }
    }
}
