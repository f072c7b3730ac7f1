/*
 * Removed, hidden, purged and limited items and mobs, built from the removal and limit changes of
 * the live rules. set builds the sets before a load is published; the static checks read the sets
 * of the current ServerRules. Hidden items leave creative tabs, removed ones also leave drops and
 * trader offers, purged ones are taken from players' inventories, and a limit caps how many of an
 * item a player carries or how many of a mob the server holds; a limit's "group" shares one count
 * among everything that names it. What the sweep takes is counted and saved by save.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.Rules;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/** Removed items and mobs, as the rules ask. */
public final class Removal {

    /** What the live rules remove. */
    public record Sets(Set<Item> removed, Set<Item> hidden, Set<Item> purged, Map<Item, Rules.Change> itemLimits,
                       List<Rules.Rule> mobs, List<Rules.Rule> mobLimits) {
        static final Sets EMPTY = new Sets(Set.of(), Set.of(), Set.of(), Map.of(), List.of(), List.of());
    }

    /** Told whenever the hidden items change, so a client can rebuild its creative tabs. */
    public static volatile Runnable changed = () -> {};

    /** Items taken from players since the last save, by item id. */
    private static final Map<String, Integer> TAKEN = new TreeMap<>();

    volatile Sets sets = Sets.EMPTY;

    Removal() {}

    private static Sets sets() {
        return ServerRules.current().removal.sets;
    }

    /** Build the sets from rules about to be published. */
    static void set(ServerRules live, RuleEngine.Compiled compiled, List<Rules.Rule> rules) {
        Set<Item> removed = identitySet(), hidden = identitySet(), purged = identitySet();
        Map<Item, Rules.Change> limits = new IdentityHashMap<>();
        compiled.fields().forEach((item, steps) -> {
            for (RuleMath.Step step : steps) {
                Rules.Change change = step.change();
                if (Rules.REMOVAL.equals(change.field())) {
                    hidden.add(item);
                    if (change.op().equals("remove")) removed.add(item);
                    if (change.duration() == 1) purged.add(item);
                } else if (Rules.LIMIT.equals(change.field())) {
                    limits.put(item, change);
                }
            }
        });
        List<Rules.Rule> mobs = new ArrayList<>(), mobLimits = new ArrayList<>();
        for (Rules.Rule rule : rules) {
            if (!rule.select().mob()) continue;
            if (rule.changes().stream().anyMatch(change -> Rules.REMOVAL.equals(change.field()))) mobs.add(rule);
            if (rule.changes().stream().anyMatch(change -> Rules.LIMIT.equals(change.field()))) mobLimits.add(rule);
        }
        boolean hiddenChanged = !live.removal.sets.hidden().equals(hidden);
        live.removal.sets = new Sets(removed, hidden, purged, limits, List.copyOf(mobs), List.copyOf(mobLimits));
        if (hiddenChanged) changed.run();
    }

    private static Set<Item> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /** True when the item is kept out of creative tabs. */
    public static boolean hidden(Item item) {
        return sets().hidden().contains(item);
    }

    /** True when the item is removed from the game. */
    public static boolean removed(Item item) {
        return sets().removed().contains(item);
    }

    public static boolean anyRemoved() {
        return !sets().removed().isEmpty();
    }

    /** True when players' inventories must be swept. */
    public static boolean anyItems() {
        Sets sets = sets();
        return !sets.purged().isEmpty() || !sets.itemLimits().isEmpty();
    }

    /** True for a trade that gives or asks for a removed item. */
    public static boolean offerRemoved(MerchantOffer offer) {
        return removed(offer.getResult().getItem()) || removed(offer.getCostA().getItem())
                || removed(offer.getCostB().getItem());
    }

    /** True when a rule removes this mob. */
    public static boolean blocksMob(Entity entity) {
        return entity instanceof LivingEntity living && !sets().mobs().isEmpty()
                && field(living, Rules.REMOVAL) != null;
    }

    /** False when the server already holds as many of this mob's group as its limit allows. */
    public static boolean allowMob(Entity entity, MinecraftServer server) {
        if (!(entity instanceof LivingEntity living) || sets().mobLimits().isEmpty() || server == null) return true;
        Rules.Change limit = field(living, Rules.LIMIT);
        if (limit == null) return true;
        String group = group(living, limit);
        int count = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity other : level.getAllEntities()) {
                if (other == entity || !(other instanceof LivingEntity each) || other.isRemoved()) continue;
                Rules.Change theirs = field(each, Rules.LIMIT);
                if (theirs != null && group(each, theirs).equals(group)) count++;
            }
        }
        if (count < limit.value()) return true;
        tell(server, null, limit);
        return false;
    }

    /** The last matched change of this field for a mob, or null. */
    private static Rules.Change field(LivingEntity entity, String field) {
        Rules.Change found = null;
        for (RuleMath.Step step : MobRules.steps(entity)) {
            if (field.equals(step.change().field())) found = step.change();
        }
        return found;
    }

    /** A mob's limit group: the one its limit names, else its own type id. */
    private static String group(LivingEntity entity, Rules.Change limit) {
        return group(limit, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

    private static String group(Rules.Change limit, String own) {
        return limit.target() == null || limit.target().isEmpty() ? own : limit.target();
    }

    /** Takes purged items, and what is over a limit, from a player's inventory. */
    public static void scan(ServerPlayer player) {
        Sets sets = sets();
        Inventory inventory = player.getInventory();
        Map<String, Integer> held = new HashMap<>();
        for (int index = 0; index < inventory.getContainerSize(); index++) {
            ItemStack stack = inventory.getItem(index);
            if (stack.isEmpty()) continue;
            Item item = stack.getItem();
            if (sets.purged().contains(item)) {
                take(inventory, index, stack, stack.getCount());
                continue;
            }
            Rules.Change limit = sets.itemLimits().get(item);
            if (limit == null) continue;
            String group = group(limit, BuiltInRegistries.ITEM.getKey(item).toString());
            int before = held.getOrDefault(group, 0);
            int over = before + stack.getCount() - (int) limit.value();
            held.put(group, before + stack.getCount() - Math.max(0, over));
            if (over > 0) {
                take(inventory, index, stack, Math.min(over, stack.getCount()));
                tell(player.level().getServer(), player, limit);
            }
        }
    }

    private static void take(Inventory inventory, int index, ItemStack stack, int count) {
        synchronized (TAKEN) {
            TAKEN.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), count, Integer::sum);
        }
        if (count >= stack.getCount()) inventory.setItem(index, ItemStack.EMPTY);
        else stack.shrink(count);
    }

    /** A limit's message goes to the player, or to everyone when it broadcasts. */
    private static void tell(MinecraftServer server, ServerPlayer player, Rules.Change limit) {
        if (limit.text().isEmpty()) return;
        Component message = Component.literal(limit.text());
        if (limit.amplifier() == 1 && server != null) server.getPlayerList().broadcastSystemMessage(message, false);
        else if (player != null) player.sendSystemMessage(message);
    }

    /** Adds what was taken since the last save to removed.json in the data folder. */
    public static void save() {
        Map<String, Integer> taken;
        synchronized (TAKEN) {
            if (TAKEN.isEmpty()) return;
            taken = new TreeMap<>(TAKEN);
            TAKEN.clear();
        }
        var file = Common.data().resolve("removed.json");
        Gson gson = new Gson();
        Map<String, Long> all = new TreeMap<>();
        String text = Common.read(file);
        if (!text.isBlank()) {
            try {
                all.putAll(gson.fromJson(text, new TypeToken<Map<String, Long>>() {}.getType()));
            } catch (RuntimeException broken) {
                Common.LOGGER.warn("Could not read {}", file, broken);
            }
        }
        taken.forEach((id, count) -> all.merge(id, (long) count, Long::sum));
        Common.write(file, gson.toJson(all));
    }
}
