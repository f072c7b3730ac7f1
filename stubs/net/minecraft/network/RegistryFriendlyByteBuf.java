/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** Bytes on the wire, read and written through the buffer it wraps. */
@SuppressWarnings("deprecation")
public class RegistryFriendlyByteBuf extends DuplicatedByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
