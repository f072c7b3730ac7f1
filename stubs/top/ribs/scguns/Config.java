/* Stand-in for the guns mod's (top.ribs.scguns) class of this name (not served by any registry); only what Gear Balancer uses. */
package top.ribs.scguns;

import java.util.function.Supplier;

/** The guns mod's settings: a global damage multiplier and whether gun scaling is on. */
public final class Config {
    public static final Common COMMON = new Common();

    public static final class Common {
        public final Gameplay gameplay = new Gameplay();
    }

    public static final class Gameplay {
        public Supplier<Double> globalDamageMultiplier = () -> 1.0;
    }

    public static final class GunScalingConfig {
        private static final GunScalingConfig INSTANCE = new GunScalingConfig();
        public boolean scalingEnabled;

        public static GunScalingConfig getInstance() { return INSTANCE; }
        public boolean isScalingEnabled() { return scalingEnabled; }
    }
}
