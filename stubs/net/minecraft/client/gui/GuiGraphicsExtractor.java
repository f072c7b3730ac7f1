/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** What a screen draws in one frame. No renderer runs here, so the text drawn is kept in order and shapes are counted. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    public int fills;

    public void centeredText(Font font, Component text, int x, int y, int color) { texts.add(text.getString()); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { texts.add(text.text()); }
    public void fill(int x1, int y1, int x2, int y2, int color) { fills++; }
}
