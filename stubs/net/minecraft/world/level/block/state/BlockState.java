/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block block, float destroySpeed, boolean requiresCorrectTool) { super(block, destroySpeed, requiresCorrectTool); }
}
