/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.network.chat.contents;

/** What a translated text is made of: its key. */
public record TranslatableContents(String getKey) {}
