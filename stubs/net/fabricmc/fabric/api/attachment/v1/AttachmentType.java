/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/** Data attached to entities under an id; made by its initializer when first asked for. */
public record AttachmentType<A>(Identifier identifier, Supplier<A> initializer) {}
