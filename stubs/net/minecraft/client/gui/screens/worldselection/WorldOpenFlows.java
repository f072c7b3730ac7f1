/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Creates a world's folder in the saves and opens it; starting its server is the host's part, handed to the given opener. */
public class WorldOpenFlows {
    private final LevelStorageSource saves;
    private final Consumer<String> opener;

    public WorldOpenFlows(LevelStorageSource saves, Consumer<String> opener) {
        this.saves = saves;
        this.opener = opener;
    }

    public void createFreshLevel(String folder, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        dimensions.apply(RegistryAccess.BUILT_IN);
        saves.create(folder);
        opener.accept(folder);
    }
}
