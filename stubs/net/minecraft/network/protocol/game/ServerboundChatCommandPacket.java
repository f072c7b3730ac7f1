/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.network.protocol.game;

/** A command typed on the client, without its slash, sent for the server to run. */
public record ServerboundChatCommandPacket(String command) {}
