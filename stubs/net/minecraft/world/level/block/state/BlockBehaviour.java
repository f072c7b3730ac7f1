/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    public float explosionResistance;

    protected BlockBehaviour(float explosionResistance) { this.explosionResistance = explosionResistance; }

    /** One state of a block, with its own hardness. */
    public abstract static class BlockStateBase {
        private final Block block;
        public float destroySpeed;
        private final boolean requiresCorrectTool;

        protected BlockStateBase(Block block, float destroySpeed, boolean requiresCorrectTool) {
            this.block = block;
            this.destroySpeed = destroySpeed;
            this.requiresCorrectTool = requiresCorrectTool;
        }

        public Block getBlock() { return block; }
        public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }
        public boolean requiresCorrectToolForDrops() { return requiresCorrectTool; }
    }
}
