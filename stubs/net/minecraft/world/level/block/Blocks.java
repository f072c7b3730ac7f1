/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block(0, 0, false));
    public static final Block STONE = register("stone", new Block(1.5f, 6, true));
    public static final Block DIRT = register("dirt", new Block(0.5f, 0.5f, false));
    public static final Block OAK_LOG = register("oak_log", new Block(2, 2, false));

    private static Block register(String name, Block block) { return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block); }
}
