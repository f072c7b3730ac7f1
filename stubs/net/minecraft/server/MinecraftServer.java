/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/** A server with one level, a player list, recipes and a tick counter; owner is null on a dedicated server. */
public class MinecraftServer {
    private final Path world;
    private final GameProfile owner;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList players = new PlayerList(this);
    private final Queue<TickTask> tasks = new ArrayDeque<>();
    private final ServerTickRateManager tickRate = new ServerTickRateManager();
    private final WorldData worldData = new WorldData(FeatureFlagSet.ALL);
    private final RecipeManager recipes;
    /** What the loader runs at the end of each tick. */
    public final List<Runnable> tickListeners = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path world, GameProfile owner, RecipeManager recipes) {
        this.world = world;
        this.owner = owner;
        this.recipes = recipes;
    }

    public void tick() {
        tickCount++;
        while (!tasks.isEmpty() && tasks.peek().tick() <= tickCount) tasks.poll().run();
        tickListeners.forEach(Runnable::run);
    }

    public void schedule(TickTask task) { tasks.add(task); }
    public int getTickCount() { return tickCount; }
    public ServerLevel overworld() { return overworld; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public PlayerList getPlayerList() { return players; }
    public RecipeManager getRecipeManager() { return recipes; }
    public WorldData getWorldData() { return worldData; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public ServerTickRateManager tickRateManager() { return tickRate; }
    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()); }
    public boolean isSingleplayer() { return owner != null; }
    public boolean isSingleplayerOwner(GameProfile profile) { return owner != null && owner.equals(profile); }
}
