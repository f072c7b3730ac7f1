/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** How fast an item mines: the first rule that names the block wins, else the default speed. */
public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
    public record Rule(HolderSet<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {}

    public float getMiningSpeed(BlockState state) {
        for (Rule rule : rules) {
            if (rule.speed().isPresent() && rule.blocks().contains(state.getBlock().builtInRegistryHolder())) return rule.speed().get();
        }
        return defaultMiningSpeed;
    }

    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) {
            if (rule.correctForDrops().isPresent() && rule.blocks().contains(state.getBlock().builtInRegistryHolder())) return rule.correctForDrops().get();
        }
        return false;
    }
}
