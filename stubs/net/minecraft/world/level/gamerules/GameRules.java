/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

/** A world's game rules: each rule's value, or its default until set. */
public class GameRules {
    public record Rule<T>(String id, T defaultValue) {}

    public static final Rule<Boolean> SPAWN_MOBS = new Rule<>("spawn_mobs", true);
    public static final Rule<Boolean> MOB_GRIEFING = new Rule<>("mob_griefing", true);
    public static final Rule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = new Rule<>("fire_spread_radius_around_player", 128);
    public static final Rule<Boolean> KEEP_INVENTORY = new Rule<>("keep_inventory", false);
    public static final Rule<Boolean> SHOW_ADVANCEMENT_MESSAGES = new Rule<>("show_advancement_messages", true);

    private final Map<Rule<?>, Object> values = new HashMap<>();

    public <T> void set(Rule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
    @SuppressWarnings("unchecked")
    public <T> T get(Rule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }
}
