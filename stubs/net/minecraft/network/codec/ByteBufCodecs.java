/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Codecs for plain values on a netty buffer; lengths and ints are written as var-ints. */
public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        public Boolean decode(ByteBuf buffer) { return buffer.readBoolean(); }
        public void encode(ByteBuf buffer, Boolean value) { buffer.writeBoolean(value); }
    };
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        public Integer decode(ByteBuf buffer) {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
                byte b = buffer.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
        }
        public void encode(ByteBuf buffer, Integer value) {
            int left = value;
            while ((left & ~0x7F) != 0) { buffer.writeByte((left & 0x7F) | 0x80); left >>>= 7; }
            buffer.writeByte(left);
        }
    };
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = new StreamCodec<>() {
        public byte[] decode(ByteBuf buffer) {
            int length = VAR_INT.decode(buffer);
            if (length > buffer.readableBytes()) throw new IllegalArgumentException("Byte array longer than the packet: " + length);
            byte[] out = new byte[length];
            buffer.readBytes(out);
            return out;
        }
        public void encode(ByteBuf buffer, byte[] value) { VAR_INT.encode(buffer, value.length); buffer.writeBytes(value); }
    };
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            // Reads the whole byte array before it checks the limit, and checks only the char
            // count; Minecraft first rejects an encoded length over the UTF-8 byte maximum for
            // maxLength before reading, and throws DecoderException, or EncoderException when
            // writing, where this stub throws IllegalArgumentException.
            public String decode(ByteBuf buffer) {
                String text = new String(BYTE_ARRAY.decode(buffer), StandardCharsets.UTF_8);
                if (text.length() > maxLength) throw new IllegalArgumentException("String longer than " + maxLength);
                return text;
            }
            public void encode(ByteBuf buffer, String value) {
                if (value.length() > maxLength) throw new IllegalArgumentException("String longer than " + maxLength);
                BYTE_ARRAY.encode(buffer, value.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    public static <V> StreamCodec.CodecOperation<ByteBuf, V, List<V>> list() {
        return codec -> new StreamCodec<>() {
            public List<V> decode(ByteBuf buffer) {
                int size = VAR_INT.decode(buffer);
                List<V> out = new ArrayList<>(size);
                for (int i = 0; i < size; i++) out.add(codec.decode(buffer));
                return out;
            }
            public void encode(ByteBuf buffer, List<V> value) {
                VAR_INT.encode(buffer, value.size());
                value.forEach(each -> codec.encode(buffer, each));
            }
        };
    }
}
