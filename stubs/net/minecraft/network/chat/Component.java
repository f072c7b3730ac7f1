/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Text shown to a player: plain, or a translation key read from the language files. */
public interface Component {
    String getString();
    default Object getContents() { return null; }

    default MutableComponent copy() { return new MutableComponent(this::getString, getContents()); }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return new MutableComponent(() -> text, null); }
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
            return String.format(Language.getInstance().getOrDefault(key), shown);
        }, new TranslatableContents(key));
    }
}
