/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A block with one state. */
public class Block extends BlockBehaviour {
    private final BlockState state;

    public Block(float destroySpeed, float explosionResistance, boolean requiresCorrectTool) {
        super(explosionResistance);
        state = new BlockState(this, destroySpeed, requiresCorrectTool);
    }

    public BlockState defaultBlockState() { return state; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return new StateDefinition<>(List.of(state)); }
    public Holder.Reference<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(this); }
}
