/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** The current language's text for a key. */
public final class I18n {
    public static String get(String key, Object... args) { return Component.translatable(key, args).getString(); }
}
