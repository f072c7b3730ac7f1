/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

/** What a screen draws in one frame. No renderer runs here, so the text, items and filled rectangles (x1, y1, x2, y2, colour) drawn are kept in order. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    /** Where each of the texts was drawn, as {x, y} in the pose's frame. */
    public final List<float[]> places = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();
    public final List<int[]> fills = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private int scissors;

    public Matrix3x2fStack pose() { return pose; }
    /** What is drawn after this lies over what was drawn before. */
    public void nextStratum() {}
    public void enableScissor(int x0, int y0, int x1, int y1) { scissors++; }
    public void disableScissor() {
        if (scissors-- == 0) throw new IllegalStateException("Scissor stack underflow");
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { keep(text, x, y); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { keep(text.text(), x, y); }
    public void centeredText(Font font, Component text, int x, int y, int color) { keep(text.getString(), x - font.width(text.getString()) / 2, y); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { keep(text.text(), x - font.width(text) / 2, y); }

    private void keep(String text, int x, int y) {
        texts.add(text);
        org.joml.Vector2f at = pose.transformPosition(x, y, new org.joml.Vector2f());
        places.add(new float[] {at.x, at.y});
    }
    public void fill(int x1, int y1, int x2, int y2, int color) { fills.add(new int[] {x1, y1, x2, y2, color}); }
    public void item(ItemStack stack, int x, int y) { items.add(stack); }
}
