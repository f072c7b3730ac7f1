/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    /** What the tabs were last built for; null before the first build. */
    public static Object CACHED_PARAMETERS;

    private record Parameters(FeatureFlagSet features, boolean operator, HolderLookup.Provider registries) {}

    /** Builds every tab's items again when asked for other parameters than last time. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean operator, HolderLookup.Provider registries) {
        Parameters asked = new Parameters(features, operator, registries);
        if (asked.equals(CACHED_PARAMETERS)) return false;
        CACHED_PARAMETERS = asked;
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(CreativeModeTab::buildContents);
        return true;
    }
}
