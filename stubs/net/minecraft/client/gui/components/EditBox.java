/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: a value up to a maximum length, a cursor and the other end of the selection (the highlight).
 * Typing replaces the selection; the responder hears every change of the value.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, highlight;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setBordered(boolean bordered) {}
    public void setTextColor(int color) {}
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changed(value.substring(0, maxLength));
    }
    public String getValue() { return value; }
    public void setValue(String text) {
        changed(text.length() > maxLength ? text.substring(0, maxLength) : text);
        moveCursorToEnd(false);
    }
    public int getCursorPosition() { return cursor; }
    public void setHighlightPos(int position) { highlight = Math.max(0, Math.min(value.length(), position)); }
    public void moveCursorTo(int position, boolean select) {
        cursor = Math.max(0, Math.min(value.length(), position));
        if (!select) highlight = cursor;
    }
    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }
    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    private void changed(String text) {
        value = text;
        cursor = Math.min(cursor, value.length());
        highlight = Math.min(highlight, value.length());
        if (responder != null) responder.accept(value);
    }

    private String selected() { return value.substring(Math.min(cursor, highlight), Math.max(cursor, highlight)); }

    /** Replaces the selection with the text, as much of it as the maximum length leaves room for. */
    public void insertText(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        String kept = text.substring(0, Math.max(0, Math.min(text.length(), maxLength - value.length() + (to - from))));
        changed(value.substring(0, from) + kept + value.substring(to));
        moveCursorTo(from + kept.length(), false);
    }

    @Override public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    /** Backspace, Delete, the arrows, Home and End (with Shift to select), and Control with A, C, V and X. */
    @Override public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        boolean shift = (event.modifiers() & 3) != 0, control = (event.modifiers() & 0xC0) != 0;
        var clipboard = Minecraft.getInstance().keyboardHandler;
        switch (event.key()) {
            case 42, 76 -> {
                if (cursor == highlight) moveCursorTo(cursor + (event.key() == 42 ? -1 : 1), true);
                insertText("");
            }
            case 80 -> moveCursorTo(cursor - 1, shift);
            case 79 -> moveCursorTo(cursor + 1, shift);
            case 74 -> moveCursorToStart(shift);
            case 77 -> moveCursorToEnd(shift);
            case 4 -> { if (!control) return false; moveCursorToStart(false); moveCursorToEnd(true); }
            case 6 -> { if (!control) return false; clipboard.setClipboard(selected()); }
            case 25 -> { if (!control) return false; insertText(clipboard.getClipboard()); }
            case 27 -> { if (!control) return false; clipboard.setClipboard(selected()); insertText(""); }
            default -> { return false; }
        }
        return true;
    }

    /** A left press puts the cursor at the character under the pointer; other buttons are ignored. */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        moveCursorTo(font.plainSubstrByWidth(value, (int) event.x() - getX() + 3).length(), false);
        return true;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        if (visible) graphics.text(font, font.plainSubstrByWidth(value, width), getX(), getY(), -1, false);
    }
}
