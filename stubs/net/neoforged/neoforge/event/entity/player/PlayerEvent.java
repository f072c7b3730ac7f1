/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

/** Events about a player. */
public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    /** How fast the player breaks a block; listeners may change it. */
    public static class BreakSpeed extends PlayerEvent {
        private final BlockState state;
        private float speed;

        public BreakSpeed(Player player, BlockState state, float speed) {
            super(player);
            this.state = state;
            this.speed = speed;
        }

        public BlockState getState() { return state; }
        public float getNewSpeed() { return speed; }
        public void setNewSpeed(float speed) { this.speed = speed; }
    }

    /** Whether the player's tool gets the block's drops; listeners may change it. */
    public static class HarvestCheck extends PlayerEvent {
        private final BlockState state;
        private boolean can;

        public HarvestCheck(Player player, BlockState state, boolean can) {
            super(player);
            this.state = state;
            this.can = can;
        }

        public BlockState getTargetBlock() { return state; }
        public boolean canHarvest() { return can; }
        public void setCanHarvest(boolean can) { this.can = can; }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }
}
