/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> setup) {
        Builder<A> builder = new Builder<>();
        setup.accept(builder);
        return new AttachmentType<>(id, builder.initializer);
    }

    /** The codec is kept by a save, which no run has. */
    public static final class Builder<A> {
        private Supplier<A> initializer;
        public Builder<A> persistent(Codec<A> codec) { return this; }
        public Builder<A> initializer(Supplier<A> initializer) { this.initializer = initializer; return this; }
    }
}
