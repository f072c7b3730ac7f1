/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;

/** Text that more text can be appended to; its colour is kept but only a renderer would show it. */
public class MutableComponent implements Component {
    private final Supplier<String> text;
    private final Object contents;
    private final List<Component> siblings = new ArrayList<>();
    public ChatFormatting style;

    MutableComponent(Supplier<String> text, Object contents) { this.text = text; this.contents = contents; }

    /** A translated text's contents are its key; other text has none here. */
    public Object getContents() { return contents; }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(text.get());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }
    public MutableComponent withStyle(ChatFormatting style) { this.style = style; return this; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String sibling) { return append(Component.literal(sibling)); }
}
